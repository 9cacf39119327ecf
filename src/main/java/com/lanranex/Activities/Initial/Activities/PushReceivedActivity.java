/*
 * Entry point for a tapped push notification. It reads a JSON string from the "data" extra,
 * reports the push as opened when it has an id, records campaign attribution and starts the screen
 * named by the "activity" code. Redirects to MainActivity set openMain to false, so the target
 * starts in a cleared new task and this activity finishes at once. Every other redirect leaves
 * this activity underneath. The second onResume then fires when the user returns from the opened
 * screen, and it sends them to MainActivity.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Activities.Map.Activities.RankingActivity;
import com.lanranex.Activities.POIDetails.Activities.PoiDetailsActivity;
import com.lanranex.Activities.Profile.Activities.ProfileOtherActivity;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomClasses.CustomApplication;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceivedActivity extends AppCompatActivity {

    private Context ctx;
    /**
     * firstTimeOpened tells the first onResume after onCreate apart from later ones. openMain
     * stays true only for redirects to screens other than MainActivity.
     */
    private boolean firstTimeOpened = true, openMain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_received);
        this.ctx = this;
        Tools.setLogsDb(this, "1");

        if(getIntent().getExtras() != null) {
            Tools.setLogsDb(this.ctx, "2");
            Bundle intent_extras = getIntent().getExtras();
            // A missing "data" extra becomes an empty string, and then nothing is launched and
            // this activity stays open.
            String data = intent_extras.getString("data", "");

            if(!data.equals("")){
                try {
                    // Malformed JSON, or a key missing that the chosen case reads, throws
                    // JSONException before startActivity, so no screen is launched.
                    JSONObject json = new JSONObject(data);

                    int activity = json.getInt("activity");

                    Tools.setLogsDb(ctx, activity + "");

                    // Only pushes with an "id" are reported and overwrite the static UTM fields;
                    // such pushes must also carry "name". For the others, the attribution call
                    // below reuses whatever Constants already holds.
                    if(json.has("id")){
                        int id = json.getInt("id");
                        String name = json.getString("name");

                        setPushOpened(id);

                        Constants.utmCampaign = name;
                        Constants.utmMedium = "push";
                        Constants.utmSource = "push";
                        Constants.utmContent = "text";
                    }

                    // Attribution is attached to the session id kept on the CustomApplication
                    // instance.
                    Tools.setSessionAttribution(ctx, Constants.utmCampaign, Constants.utmMedium, Constants.utmSource, Constants.utmContent, ((CustomApplication) ctx.getApplicationContext()).idSession);

                    Intent i;
                    switch (activity){
                        case Constants.PUSH_REDIRECT_POI_DETAILS:
                            String idPoi = json.getString("idPoi");

                            i = new Intent(this, PoiDetailsActivity.class);
                            i.putExtra("idPoi", idPoi);
                            break;

                        case Constants.PUSH_REDIRECT_RANKING:
                            i = new Intent(this, RankingActivity.class);
                            break;

                        case Constants.PUSH_REDIRECT_ROUTE:
                            String idRoute = json.getString("idRoute");

                            i = new Intent(this, RouteActivity.class);
                            i.putExtra("idRoute", idRoute);
                            i.putExtra("myRoute", true);
                            break;

                        case Constants.PUSH_REDIRECT_OTHER_PROFILE:
                            String idUserProfile = json.getString("idUserProfile");

                            i = new Intent(this, ProfileOtherActivity.class);
                            i.putExtra("idUserProfile", idUserProfile);
                            break;

                        case Constants.PUSH_REDIRECT_GALLERY:
                            i = new Intent(this, MainActivity.class);
                            i.putExtra("positionToOpen", 1);

                            openMain = false;
                            break;

                        case Constants.PUSH_REDIRECT_MAP:
                            i = new Intent(this, MainActivity.class);
                            i.putExtra("positionToOpen", 0);
                            openMain = false;
                            break;

                        case Constants.PUSH_REDIRECT_MY_PROFILE:
                            i = new Intent(this, MainActivity.class);

                            SharedPreferences settings;
                            // An idUser of 0, also the default when none is stored, counts as no
                            // logged-in user. A logged-in user lands on position 2, anyone else on
                            // position 1.
                            settings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                            int idUser = settings.getInt("idUser", 0);

                            if(idUser != 0) {
                                i.putExtra("positionToOpen", 2);
                            } else {
                                i.putExtra("positionToOpen", 1);
                            }

                            openMain = false;
                            break;

                        case Constants.PUSH_REDIRECT_OTHER_ROUTE:
                            // idRoute is the variable declared in the PUSH_REDIRECT_ROUTE case.
                            // Cases of one switch share a scope, so it is only reassigned here.
                            idRoute = json.getString("idRoute");

                            i = new Intent(ctx, RouteActivity.class);
                            i.putExtra("myRoute", false);
                            i.putExtra("idRoute", idRoute);
                            break;

                        case Constants.PUSH_REDIRECT_COMMUNITY:
                            int idCommunity = Integer.parseInt(json.getString("idCommunity"));

                            i = new Intent(ctx, CommunityActivity.class);
                            i.putExtra("idCommunity", idCommunity);
                            break;

                        default:
                            i = new Intent(this, MainActivity.class);
                            openMain = false;
                            break;
                    }

                    // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK.
                    // Together they replace the whole task with MainActivity, so the back button
                    // cannot return to this screen.
                    if(!openMain){
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    startActivity(i);

                    // For non-main targets the activity stays alive so that onResume can send the
                    // user to MainActivity when the opened screen closes.
                    if(!openMain){
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returning from the opened screen leads to the main screen
        if(!firstTimeOpened && openMain) {
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            finish();

        } else {
            // The first onResume follows onCreate directly, right after the target was started.
            // Clearing the flag here lets the next onResume, after the user returns, do the
            // redirect.
            firstTimeOpened = false;
        }
    }

    /**
     * Reports push idPush as opened. The response body is ignored, and only a network error
     * produces a toast.
     */
    private void setPushOpened(int idPush){

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("idPush", idPush);

            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.backend.example/v19/misc/setPushNotificationOpened.php", jsonRequest, response -> {
            }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
}
