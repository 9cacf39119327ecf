/*
 * Loads the signed-in user's pending follow requests from the server and lists them. onCreate
 * reads the user id from the UserInfo preferences, sets up the toolbar, then sends one POST
 * request. Its response listener turns each returned item into a follow-request Notification,
 * appends it to a shared list and attaches a NotificationsAdapter over that list. The emptyReuqest
 * flag, which its public setter can change, is returned to the caller as the "empty" extra when
 * the up arrow is used.
 */
package com.lanranex.Activities.Profile.Activities.Notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanranex.Activities.Profile.Adapters.NotificationsAdapter;
import com.lanranex.Activities.Profile.Models.Notification;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFollowRequestActivity extends AppCompatActivity {
    private Context ctx;
    private Integer idUserApp;

    private NotificationsAdapter adapter;

    private RecyclerView recyclerViewNotificacionesFollow;

    /**
     * Filled by the response listener in server order and passed to each adapter that displays it.
     */
    private final ArrayList<Notification> listNotifications = new ArrayList<>();
    /**
     * Stays false unless setEmptyReuqest is called.
     */
    private boolean emptyReuqest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get preferences for the user
        setContentView(R.layout.activity_notifications_follow_request);
        ctx = getApplication();
        SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Defaults to 0 when no idUser has been saved. The value is passed to each adapter built
        // below.
        idUserApp = prefs.getInt("idUser", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerViewNotificacionesFollow = findViewById(R.id.recyclerViewNotificacionesFollow);

        TextView mainTextViewTitle = findViewById(R.id.main_toolbar_title);
        mainTextViewTitle.setText(ctx.getResources().getString(R.string.notifications));

        mainTextViewTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        getNotificationsFollow();
    }

    public void setEmptyReuqest(boolean emptyReuqest) {
        this.emptyReuqest = emptyReuqest;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The result is set before onBackPressed finishes the activity, so the caller receives it.
        // Only this up-arrow path sets a result in this class.
        Intent intent = new Intent();
        intent.putExtra("empty", emptyReuqest);
        setResult(RESULT_OK, intent);

        onBackPressed();
        return true;
    }

    private void getNotificationsFollow() {
        try {
            JSONObject body = new JSONObject();

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample.example/v19/users/getUserFollowRequests.php",
                    body,
                    new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            try {
                                // Response bytes are decoded with the platform default charset and
                                // parsed as a JSON object that carries an integer "rc".
                                JSONObject obj = new JSONObject(new String(response.data));

                                // rc 100 parses the data array, rc 500 shows the server error
                                // toast, and any other value is ignored with no feedback.
                                switch (obj.getInt("rc")) {
                                    case 100:
                                        JSONArray data = obj.getJSONArray("data");

                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject item = data.getJSONObject(i);

                                            String id = item.getString("id");
                                            String id_user_from = item.getString("id_user_from");
                                            String tsinsert = item.getString("tsinsert");
                                            // The username arrives URL-encoded and is decoded as
                                            // UTF-8, so "caf%C3%A9+bar" becomes "café bar".
                                            String username = java.net.URLDecoder.decode(item.getString("username"), "UTF-8");
                                            String profile_pic = item.getString("profile_pic");

                                            // Passes the sender id, request id, timestamp,
                                            // username and picture in that order, with null in the
                                            // remaining positions.
                                            Notification notification = new Notification(Constants.NOTIFICATION_FOLLOW_REQUEST, id_user_from, null, null, id, tsinsert, username, profile_pic, null, null, null, null, null, null, null);

                                            listNotifications.add(notification);

                                            // The adapter and layout manager are set again after
                                            // each item, so the list shown holds every item parsed
                                            // so far. With an empty data array, no adapter is
                                            // attached.
                                            adapter = new NotificationsAdapter(ctx, listNotifications, idUserApp, NotificationsFollowRequestActivity.this, null);

                                            adapter.lastLoadPagination(true);

                                            recyclerViewNotificacionesFollow.setLayoutManager(new LinearLayoutManager(ctx));
                                            recyclerViewNotificacionesFollow.setAdapter(adapter);
                                        }

                                        break;
                                    case 500:
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                        break;
                                }

                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any Volley failure, such as a timeout or an HTTP error status, shows
                            // the same server error toast.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }
            );

            // Volley delivers the callbacks later, on the main thread, once the reply arrives.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException e) {
            // Only a failure while building the request reaches this handler; it is logged and
            // nothing is sent.
            e.printStackTrace();
        }
    }
}
