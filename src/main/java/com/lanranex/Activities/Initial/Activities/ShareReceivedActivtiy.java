/*
 * Handles an incoming share link. It first settles the user state, refreshing the stored profile
 * through getInfoUser when a uuid is saved or calling Tools.setDeviceUuid otherwise. Only after
 * that does it read the "i" query parameter of the intent's URI. With a code it asks the backend
 * which item the code names and opens the POI, route or community screen. Without a URI or code it
 * goes to MainActivity. As with push entry, an onResume after the first one resets the task to
 * MainActivity, which happens once the user returns from the opened screen.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareReceivedActivtiy extends AppCompatActivity {

    private Context ctx;
    private SharedPreferences settings;
    /**
     * The stored user id read in onCreate. On rc 100, getInfoUser writes this same value back; it
     * does not take an id from the response.
     */
    private int idUserApp;
    /**
     * The share code from the link, set in the callbacks just before getSharedItemInfo sends it.
     */
    private String code;
    /**
     * false from the first onResume onward, which tells onResume that a later call means the user
     * came back from the opened screen.
     */
    private boolean firstTimeOpened = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = this;
        Tools.adjustFontScale(getResources().getConfiguration(), ctx);
        setContentView(R.layout.activity_share_received_activtiy);
        settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        idUserApp = settings.getInt("idUser", 0);
        String uuidUser = settings.getString("uuid", "");

        // When no uuid is stored, Tools.setDeviceUuid runs instead of the profile refresh, and its
        // callback repeats the same link handling.
        if (uuidUser != null && !uuidUser.isEmpty()) {
            // Navigation waits for this callback. It runs once the getInfoUser request ends,
            // including on a network error or unparsable JSON.
            getInfoUser(() -> {
                Uri uriUrl = getIntent().getData();


                if (uriUrl != null) {
                    // For a URI whose query is i=AB12, code becomes "AB12". A URI without the i
                    // parameter falls back to MainActivity.
                    String urlCode = uriUrl.getQueryParameter("i");
                    if(urlCode != null) {
                        code = urlCode;
                        // finish is not called on this path, so this activity stays under the
                        // screen opened for the item.
                        getSharedItemInfo();
                    } else {
                        Intent i = new Intent(ctx, MainActivity.class);
                        startActivity(i);
                        finish();
                    }  
                } else {
                    Intent i = new Intent(ctx, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        } else {
            Tools.setDeviceUuid(ctx, () -> {
                Uri uriUrl = getIntent().getData();

                if (uriUrl != null) {
                    String urlCode = uriUrl.getQueryParameter("i");
                    if(urlCode != null) {
                        code = urlCode;
                        getSharedItemInfo();
                    } else {
                        Intent i = new Intent(ctx, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                } else {
                    Intent i = new Intent(ctx, MainActivity.class);
                    startActivity(i);
                    finish();
                }

            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume runs while the requests are usually still pending. Any later one
        // means the user came back from the screen opened for the link, so the task is replaced
        // with MainActivity.
        if(!firstTimeOpened) {
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();

        } else {
            firstTimeOpened = false;
        }
    }

    private void getSharedItemInfo(){
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("code", code);

            // Posts {"code": code}. On rc 100, data.id_item identifies the item and data.id_type
            // selects which of the three screens opens.
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.backend.example/v19/share/getSharedItemInfo.php", jsonRequest, response -> {
                try {
                    JSONObject json = new JSONObject(new String(response.data));

                    int rc = json.getInt("rc");
                    switch (rc) {
                        case 100:
                            JSONObject data = json.getJSONObject("data");

                            String idItem = data.getString("id_item");
                            String idType = data.getString("id_type");
                            // An id_type equal to none of the three constants starts no screen,
                            // and this activity remains.
                            switch (idType) {
                                case Constants.TYPE_SHARED_ITEM_POI:
                                    Intent i = new Intent(ctx, PoiDetailsActivity.class);
                                    i.putExtra("namePoi", "");
                                    i.putExtra("idPoi", idItem);
                                    startActivity(i);
                                    break;

                                case Constants.TYPE_SHARED_ITEM_ROUTE:
                                    // route_owner is passed through as the myRoute extra. Both
                                    // branches send the same idRoute.
                                    boolean isRouteOwner = data.getBoolean("route_owner");
                                    if (isRouteOwner) {
                                        Intent intent = new Intent(ctx, RouteActivity.class);
                                        intent.putExtra("idRoute", idItem);
                                        intent.putExtra("myRoute", true);
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(ctx, RouteActivity.class);
                                        intent.putExtra("myRoute", false);
                                        intent.putExtra("idRoute", idItem);
                                        startActivity(intent);
                                    }
                                    break;

                                case Constants.TYPE_SHARED_ITEM_COMMUNITY:
                                    Intent intent = new Intent(ctx, CommunityActivity.class);
                                    // The community id arrives as a string and is parsed to int
                                    // for the extra. joinCommunity is false here, while
                                    // getCommunityByCode sets it to true.
                                    intent.putExtra("idCommunity", Integer.parseInt(idItem));
                                    intent.putExtra("joinCommunity", false);
                                    startActivity(intent);
                                    break;

                            }
                            break;
                        // rc 101 skips the item lookup and replaces this screen with MainActivity.
                        case 101:
                            Intent i = new Intent(ctx, MainActivity.class);
                            startActivity(i);
                            finish();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A malformed response is only logged and leaves this activity on screen.
                    e.printStackTrace();
                }
            }, error ->{
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the code to the community-join endpoint. rc 100 carries the community id as a string
     * in "data" and opens CommunityActivity with joinCommunity true; rc 101 and 500 open
     * MainActivity, and 500 also shows a toast.
     */
    private void getCommunityByCode(String code){
        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("code", code);

            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.backend.example/v19/communities/setJoinCommunityByCode.php", jsonRequest, response -> {
                try {
                    JSONObject json = new JSONObject(new String(response.data));
                    Intent i = null;

                    int rc = json.getInt("rc");
                    switch (rc) {
                        case 100:
                            i = new Intent(this, CommunityActivity.class);
                            i.putExtra("idCommunity", Integer.parseInt(json.getString("data")));
                            i.putExtra("joinCommunity", true);
                            break;

                        case 101:
                            i = new Intent(ctx, MainActivity.class);
                            break;

                        case 500:
                            i = new Intent(ctx, MainActivity.class);
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }

                    startActivity(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }, error ->{
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts an empty JSON body. The response listener stores the profile fields under UserInfo and
     * then calls volleyCallBack.onSuccess, as do the JSON error path and the network error
     * listener.
     */
    private void getInfoUser(final VolleyCallBack volleyCallBack) {

        JSONObject jsonBody = new JSONObject();

        try {
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.backend.example/v19/users/getInfoUser.php", jsonBody, response -> {
                try {
                    SharedPreferences.Editor editor = settings.edit();

                    JSONObject json = new JSONObject(new String(response.data));
                    int rc = json.getInt("rc");

                    JSONObject data;
                    switch (rc) {
                        case 100:
                            data = json.getJSONObject("data");

                            // On rc 100, username, profile picture, user type and the jwt token
                            // are saved, and the existing idUser is stored again. editor.apply
                            // writes asynchronously, so the callback can run before the write
                            // reaches disk.
                            editor.putInt("idUser", idUserApp);
                            editor.putString("userName", data.getString("username"));
                            editor.putString("profilePic", data.getString("profile_pic"));
                            // user_type comes as a string and is stored as an int, so a
                            // non-numeric value would throw here.
                            editor.putInt("userType", Integer.parseInt(data.getString("user_type")));
                            editor.putString("token", data.getString("jwt"));
                            editor.apply();

                            break;
                        case 101:
                            // rc 101 resets idUser to 0, the same value onCreate reads when none
                            // is stored.
                            editor.putInt("idUser", 0);
                            editor.apply();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }
                    volleyCallBack.onSuccess();

                } catch (JSONException e) {
                    e.printStackTrace();
                    volleyCallBack.onSuccess();
                }
            }, error -> {
                volleyCallBack.onSuccess();
            }) {};

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);
        } catch (JSONException e) {
            // If building the request throws, the callback never runs and no navigation follows.
            e.printStackTrace();
        }
    }

    /**
     * Single-method hook that getInfoUser calls once its request finishes, on every outcome its
     * listeners handle.
     */
    public interface VolleyCallBack {
        void onSuccess();
    }
}
