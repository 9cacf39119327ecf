/*
 * Entry screen for signing up, logging in by e-mail or Google, or skipping login, drawn over a
 * muted, looping background video. Google sign-in runs through an activity-result launcher:
 * signInGoogle builds the client and launches its intent, the callback passes the account to
 * handleSignInResult, and setLoginGoogle posts the tokens to the server. On success it stores the
 * user in the "UserInfo" preferences. Then, depending on the static Constants.firstTimeLoginOpen,
 * it either starts a new screen or refreshes the running MainActivity and closes. The closeSession
 * extra makes skip and back start MainActivity before leaving.
 */
package com.lanranex.Activities.Initial.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialActivity extends AppCompatActivity {

//    Context here
    public static Context ctx;

    /*LinearLayout*/
    private LinearLayout progressBar;

    /*Video*/
    private VideoView videoViewBackground;

    /*TextView*/
    private TextView textViewInitialTitle;

    /*First time open*/
    private boolean firstLaunch;

    /*Variables*/
    private boolean openedFromPush = false;

    /*Play service*/
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Filled from a successful Google login response. demographicsDone chooses between
     * MainActivity and the demographics screen.
     */
    private Boolean newUser, demographicsDone;
    private String deviceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial);
        ctx = this;
        String titulo = "";
        if (getIntent().getExtras() != null) {
            titulo = getIntent().getStringExtra("title");
            // Stays false both when there are no extras and when the key is missing.
            closeSession = getIntent().getBooleanExtra("closeSession", false);
        }
        /*First time open*/
        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
        firstLaunch = prefs.getBoolean("firstLaunch", false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // A layout-fullscreen flag plus a transparent status bar lets the video draw behind the
        // status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        /*LinearLayout*/
        progressBar = findViewById(R.id.perfilProgressBar);
        progressBar.bringToFront();
        /*Video*/
        videoViewBackground = findViewById(R.id.videoViewBackground);
        // An android.resource URI built from the package name and the raw resource id lets
        // VideoView play the clip bundled in the app.
        Uri video = Uri.parse("android.resource://" + getPackageName() +"/"+R.raw.login_welcome_video_background);
        videoViewBackground.setVideoURI(video);
        videoViewBackground.start();
        videoViewBackground.setSoundEffectsEnabled(false);
        // The MediaPlayer is only reachable through this prepared callback, so looping and zero
        // volume are applied here. setSoundEffectsEnabled only governs click sounds.
        videoViewBackground.setOnPreparedListener(mp -> {
            mp.setLooping(true);

            float volume = 0;
            mp.setVolume(volume, volume);
        });
        /*Parse title*/
        if (titulo != null && !titulo.isEmpty()) {
            TextView textViewInitialTitle = findViewById(R.id.textViewInitialTitle);
            textViewInitialTitle.setText(Html.fromHtml(titulo));
        }
        /*Buttons*/
        Button buttonSignUp = findViewById(R.id.buttonSignUp);
        TextView buttonSignIn = findViewById(R.id.buttonSignIn);
        buttonSignUp.setOnClickListener(v -> {
            // Prevent double execution of onClick in milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, SignUpActivity.class);
            startActivity(intent);
        });
        buttonSignIn.setOnClickListener(v -> {
            // Prevent double execution of onClick in milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, LoginActivity.class);
            startActivity(intent);
        });
        /*Skip login*/
        TextView textViewSkip = findViewById(R.id.textViewSkip);
        ImageView imageViewSkip = findViewById(R.id.imageViewClose);
        // One listener serves both the skip text and the close icon, and the view type picks which
        // event label is logged. Skipping clears firstTimeLoginOpen. With closeSession (for
        // example after BannedActivity's sign-out cleared the task), MainActivity is started
        // before this screen finishes.
        View.OnClickListener skipListener = v -> {
            if (Constants.firstTimeLoginOpen) {
                Constants.firstTimeLoginOpen = false;
            }
            if (closeSession) {
                Intent intent = new Intent(ctx, MainActivity.class);
                startActivity(intent);
            }
            // finish only schedules the close, so the logging below still runs.
            finish();

            if (v instanceof ImageView) {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"skip login cross"}, "select_action");
            } else {
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"skip login"}, "select_action");
            }
        };
        textViewSkip.setOnClickListener(skipListener);
        imageViewSkip.setOnClickListener(skipListener);
        /*Google login intent*/
        activityResultLoginGoogle = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Cancelled or failed flows return another result code and are ignored.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.getData()));
                        }
                    }
                }
        );
        View buttonLoginGoogle = findViewById(R.id.buttonLoginGoogle);
        buttonLoginGoogle.setOnClickListener(v -> {
            // Prevent double execution of onClick in milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            signInGoogle();
        });
    }

    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    private ActivityResultLauncher<Intent> activityResultLoginGoogle;

    private void signInGoogle() {
        // The web client id is used for both the ID token and the server auth code, which
        // setLoginGoogle forwards to the server. Profile, e-mail and the userinfo.profile scope
        // are requested too.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(InitialActivity.this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activityResultLoginGoogle.launch(signInIntent);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult rethrows a failed sign-in as ApiException, which the catch swallows,
            // leaving the screen unchanged.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            setLoginGoogle(account.getIdToken(), account.getServerAuthCode());
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
        }
    }

    /**
     * Set from the launching intent and read by the skip listener and onBackPressed.
     */
    private boolean closeSession = false;

    /**
     * Sends the ID token, the server auth code and Constants.DEVICE_TYPE, and shows the progress
     * overlay just before queuing. rc 100 is success. rc 101, 104 (e-mail already registered) and
     * 117 (banned) each hide the overlay and sign out of the Google client, with 104 and 117 also
     * showing a toast. rc 500 and network errors hide the overlay and toast, but keep the Google
     * session.
     */
    public void setLoginGoogle(String idToken, String serverAuthCode) {
        try {
            // Set parameters
            JSONObject params = new JSONObject();
            params.put("idToken", idToken);
            params.put("typeDevice", Constants.DEVICE_TYPE);
            params.put("serverAuthCode", serverAuthCode);

            // Set request
            final VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.service-host.example/v19/users/getLoginGoogle.php",
                    params,
                    response -> {
                        try {
                            JSONObject message = new JSONObject(new String(response.data));
                            final int rc = message.getInt("rc");
                            switch (rc) {
                                case 100:
                                    // OK
                                    final JSONObject responseData = message.getJSONObject("data");

                                    int id = responseData.getInt("id");
                                    // The username arrives URL-encoded. For example, "a%20b" or
                                    // "a+b" both decode to "a b".
                                    String name = URLDecoder.decode(responseData.getString("username"), "UTF-8");
                                    String profilePic = responseData.getString("profile_pic");
                                    newUser = responseData.getBoolean("new_user");
                                    demographicsDone = responseData.getBoolean("demographics_done");

                                    // Save User Info
                                    SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("userDemographicsDone", demographicsDone);
                                    editor.putInt("idUser", id);
                                    editor.putString("profilePic", profilePic);
                                    editor.putInt("userType", Constants.USER_TYPE_GOOGLE);
                                    editor.putString("userName", name);
                                    editor.apply();

                                    // Set user to UUID device
                                    Tools.setUserToDeviceUuid(ctx);

                                    /*Start activity*/
                                    if (Constants.firstTimeLoginOpen) {
                                        Intent intent;
                                        if (demographicsDone) {
                                            intent = new Intent(ctx, MainActivity.class);
                                        } else {
                                            intent = new Intent(ctx, UserDemographicsActivity.class);
                                        }
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        // Refresh
                                        MainActivity.getInstance().checkNewNotifications();
                                        MainActivity.getInstance().checkNewNotificationsRefresh();
                                        MainActivity.getInstance().updateUserLastConnection();
                                        MainActivity.getInstance().updateUserLastConnectionRefresh();
                                        MainActivity.getInstance().remindUserRatingApp();
                                        // The static ctx may point to a newer InitialActivity than
                                        // this one, so both that activity and this one are
                                        // finished.
                                        if (ctx != null) {
                                            ((InitialActivity) ctx).finish();
                                        }
                                        finish();
                                    }

                                    // Log Firebase Event Google Log in
                                    Tools.logFirebaseEvent(ctx, new String[]{"method"}, new String[]{"Google Log in"}, "login");
                                    break;
                                case 101:
                                    progressBar.setVisibility(View.GONE);
                                    mGoogleSignInClient.signOut();
                                    break;
                                case 104:
                                    // Already email registered
                                    progressBar.setVisibility(View.GONE);
                                    mGoogleSignInClient.signOut();
                                    Toast.makeText(getApplicationContext(), ctx.getString(R.string.email_already_registered), Toast.LENGTH_SHORT).show();
                                    break;
                                case 117:
                                    // USER BANNED
                                    progressBar.setVisibility(View.GONE);
                                    mGoogleSignInClient.signOut();
                                    Toast.makeText(getApplicationContext(), ctx.getString(R.string.user_banned), Toast.LENGTH_LONG).show();
                                    break;
                                case 500:
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            mGoogleSignInClient.signOut();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
            ) {
            };

            // Progress bar
            progressBar.setVisibility(View.VISIBLE);

            // Send
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back clears firstTimeLoginOpen just as skip does. With closeSession, MainActivity is
        // started and this screen finished before the default back handling runs.
        if (Constants.firstTimeLoginOpen) {
            Constants.firstTimeLoginOpen = false;
        }
        if (closeSession) {
            Intent intent = new Intent(ctx, MainActivity.class);
            startActivity(intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // Every finish, including those from back and skip, uses a fade-out instead of the default
        // transition. overridePendingTransition has to follow the finish call.
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        // The video is paused with the activity and restarted in onResume, so it only plays while
        // this screen is in front.
        videoViewBackground.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        videoViewBackground.start();
        super.onResume();
    }

}
