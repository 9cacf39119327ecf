/*
 * Decides the first screen after launch. onCreate makes sure a device uuid is stored, then
 * checkAppVersion posts the installed version name to the server, and a parseable reply calls
 * initApp. initApp opens NewVersionActivity when force_update is set. Otherwise a stored idUser
 * leads to getInfoUser, whose reply picks the next screen, and no stored user goes straight to the
 * community or main screen. The force_update and positionToOpen fields carry state from the
 * earlier step to the later ones, so the version check must finish before initApp runs. Network
 * errors show a toast and go no further.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.lanranex.Activities.Communities.Activities.CommunityActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Opened in onCreate from the "UserInfo" preferences and written again in getInfoUser's reply.
     * initApp reads the same file for idUser.
     */
    private SharedPreferences settings;
    private boolean firstLaunch = false;
    /**
     * Set only by the checkAppVersion reply: the data flag when rc is 100, or true when rc is 101.
     * initApp reads it right after.
     */
    boolean force_update = false;

    private Context ctx;

    /**
     * Tab index passed to MainActivity. It stays 1 unless the notification payload read in initApp
     * names "Perfil".
     */
    private int positionToOpen = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        Tools.adjustFontScale(getResources().getConfiguration(), ctx);
        setContentView(R.layout.activity_splash);

        Constants.firstTimeLoginOpen = true;

        settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        // An empty value means no uuid is stored yet. Tools.setDeviceUuid is then called with
        // null, as it is again in getInfoUser when rc is 101.
        String deviceToken = settings.getString("uuid", "");
        if (deviceToken == null || deviceToken.isEmpty()) {
            Tools.setDeviceUuid(ctx, null);
        }

        // The version check comes first, and everything else continues from its reply through
        // initApp.
        checkAppVersion();
    }

    private void initApp() {
        if (force_update) {
            // No finish() follows here, so the splash screen stays in the back stack under
            // NewVersionActivity.
            startActivity(new Intent(ctx, NewVersionActivity.class));
        } else {
            // 0 is the default for a missing key and marks that no user is logged in.
            int userId = getSharedPreferences("UserInfo", MODE_PRIVATE).getInt("idUser", 0);
            if (userId != 0) {
                // A launch from a notification carries a JSON "data" extra whose "fragment" picks
                // the tab. "Mapa" and "Galeria" both give 1 and "Perfil" gives 2. Unknown values,
                // or a missing key (caught below), keep the default 1.
                if (getIntent().getExtras() != null) {
                    String notificationData = getIntent().getExtras().getString("data", "");
                    if (!notificationData.equals("")) {
                        JSONObject data;
                        try {
                            data = new JSONObject(notificationData);
                            switch (data.getString("fragment")) {
                                case "Mapa":
                                    positionToOpen = 1;
                                    break;
                                case "Perfil":
                                    positionToOpen = 2;
                                    break;
                                case "Galeria":
                                    positionToOpen = 1;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The user's info is refreshed from the server. That reply, not this method, opens
                // the next screen.
                getInfoUser(userId);
            } else {
                Intent intent;
                // A nonzero Constants.idCommunity sends the user to that community instead of the
                // main screen, with the id passed as an extra.
                if (Constants.idCommunity != 0) {
                    intent = new Intent(SplashActivity.this, CommunityActivity.class);
                    intent.putExtra("idCommunity", Constants.idCommunity);
                } else {
                    intent = new Intent(ctx, MainActivity.class);
                }
                startActivity(intent);
                finish();
            }
        }
    }

    private void checkAppVersion() {
        try {
            PackageManager packageManager = ctx.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            JSONObject parameters = new JSONObject();
            // Sends the installed versionName under "appVersion".
            parameters.put("appVersion", packageInfo.versionName);
            // Digits of the API version path
            parameters.put("serverVersion", "v19/".replaceAll("[^0-9]", ""));
            // Method 1 is Volley's Request.Method.POST, the same method getInfoUser uses.
            VolleyMultipartRequest request = new VolleyMultipartRequest(1, "https://api.sample-service.example/v19/misc/checkAppVersion.php", parameters,
                    response -> {
                        try {
                            // The body bytes are decoded with the platform default charset and
                            // parsed as JSON. A body that isn't JSON, or has no "rc", lands in the
                            // catch, so initApp is never called.
                            JSONObject result = new JSONObject(new String(response.data));
                            // Codes not listed change nothing and still reach initApp.
                            switch (result.getInt("rc")) {
                                case 100: {
                                    JSONObject data = result.getJSONObject("data");
                                    // Here the server decides per version. With rc 101 the update
                                    // is forced without reading data.
                                    force_update = data.getBoolean("force_update");
                                    break;
                                }
                                case 101:
                                    force_update = true;
                                    break;
                                case 500:
                                    // After rc 500 the toast shows, but initApp still runs with
                                    // force_update left false.
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            initApp();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );
            // The reply arrives later through the listeners above, so onCreate returns before any
            // navigation happens.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the stored user's profile and routes on the reply. The parameters object is sent
     * empty, and idUser is used only when writing back to preferences.
     */
    private void getInfoUser(int idUser) {
        VolleyMultipartRequest request = null;
        JSONObject parameters = new JSONObject();
        try {
            request = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-service.example/v19/users/getInfoUser.php", parameters,
                    response -> {
                        try {
                            SharedPreferences.Editor editor = settings.edit();
                            JSONObject result = new JSONObject(new String(response.data));
                            switch (result.getInt("rc")) {
                                case 100: {
                                    JSONObject data = result.getJSONObject("data");
                                    Intent intent;
                                    // A "banned" value of "1" opens BannedActivity without saving
                                    // any profile fields.
                                    if (data.getString("banned").equals("1")) {
                                        intent = new Intent(ctx, BannedActivity.class);
                                    } else {
                                        editor.putInt("idUser", idUser);
                                        editor.putString("userName", data.getString("username"));
                                        editor.putString("profilePic", data.getString("profile_pic"));
                                        // user_type arrives as a string and is stored as an int,
                                        // e.g. "2" becomes 2.
                                        editor.putInt("userType", Integer.parseInt(data.getString("user_type")));
                                        editor.putString("token", data.getString("jwt"));
                                        boolean channelsDone = data.getBoolean("channels_done");
                                        boolean interestsDone = data.getBoolean("interests_done");
                                        boolean demographicsDone = data.getBoolean("demographics_done");
                                        editor.putBoolean("userDemographicsDone", demographicsDone);
                                        editor.putBoolean("userInterestsDone", interestsDone);
                                        editor.putBoolean("userChannelsDone", channelsDone);
                                        // apply() writes to disk in the background, but the
                                        // in-memory preferences already hold the new values for
                                        // the next activity.
                                        editor.apply();
                                        // Onboarding order is demographics first, then interests.
                                        // channelsDone is stored but does not affect routing.
                                        if (demographicsDone) {
                                            if (interestsDone) {
                                                if (Constants.idCommunity != 0) {
                                                    intent = new Intent(SplashActivity.this, CommunityActivity.class);
                                                    intent.putExtra("idCommunity", Constants.idCommunity);
                                                } else {
                                                    intent = new Intent(ctx, MainActivity.class);
                                                    // positionToOpen is passed only when the launch
                                                    // intent carried a non-empty "data" extra, so a
                                                    // plain launch sends no tab.
                                                    if (getIntent().getExtras() != null && !getIntent().getExtras().getString("data", "").isEmpty()) {
                                                        intent.putExtra("positionToOpen", positionToOpen);
                                                    }
                                                }
                                            } else {
                                                intent = new Intent(ctx, UserInterestsActivity.class);
                                            }
                                        } else {
                                            intent = new Intent(ctx, UserDemographicsActivity.class);
                                        }
                                    }
                                    startActivity(intent);
                                    // The fade applies to the banned, onboarding and main routes,
                                    // but not to the rc 101 route below.
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                    break;
                                }
                                case 101:
                                    // rc 101 clears the stored user id and the uuid, so the next
                                    // launch takes initApp's no-user path. The main screen then
                                    // always gets positionToOpen and userDemographicsDialog.
                                    editor.remove("idUser");
                                    editor.apply();
                                    Tools.setDeviceUuid(ctx, null);

                                    Intent intent;
                                    if (Constants.idCommunity != 0) {
                                        intent = new Intent(SplashActivity.this, CommunityActivity.class);
                                        intent.putExtra("idCommunity", Constants.idCommunity);
                                    } else {
                                        intent = new Intent(ctx, MainActivity.class);
                                        intent.putExtra("positionToOpen", positionToOpen);
                                        intent.putExtra("userDemographicsDialog", true);
                                    }
                                    startActivity(intent);
                                    finish();
                                    break;
                                // rc 500, like any code not listed, leaves the splash screen
                                // showing with no navigation.
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            ) {
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, not only the first, so the "app_open" call repeats whenever this
        // activity returns to the foreground.
        Tools.logFirebaseEvent(ctx, new String[]{"open"}, new String[]{"open"}, "app_open");
    }
}
