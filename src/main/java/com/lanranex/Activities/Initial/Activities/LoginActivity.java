/*
 * Signs a user in with email and password or with a Google account, and stores the returned user
 * in the "UserInfo" preferences. The email path is setLogin: it checks both fields, hashes the
 * password with SHA-256 and posts it. The Google path runs from signInGoogle through
 * activityResultLoginGoogle and handleSignInResult to setLoginGoogle, which posts the ID token and
 * server auth code. On success both paths write the same keys except userType. They then start
 * MainActivity or UserDemographicsActivity in a new task when Constants.firstTimeLoginOpen is set;
 * otherwise they refresh the running MainActivity and finish this screen and any open
 * SignUpActivity or InitialActivity. A shared 1000 ms throttle guards the forgot-password and
 * Google buttons.
 */
package com.lanranex.Activities.Initial.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.common.hash.Hashing;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set to the application context in onCreate; it builds intents, toasts and drawables and is
     * passed to the request queue.
     */
    private Context ctx = null;
    private Activity parent = null;
    private Boolean newUser;
    /**
     * Taken from a successful login response; it decides between MainActivity and
     * UserDemographicsActivity and is saved as "userDemographicsDone".
     */
    private Boolean demographicsDone;
    private String deviceToken;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private TextView textViewErrorEmail;
    private TextView textViewErrorPassword;
    /**
     * Kept after signInGoogle so the failure branches of setLoginGoogle can sign the chosen
     * account out again.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private SharedPreferences settings;
    private ActivityResultLauncher<Intent> activityResultLoginGoogle;
    private LinearLayout progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One timestamp shared by both throttled buttons: after a Google tap at 5000 ms, a
     * forgot-password tap at 5600 ms is ignored (600 < 1000) and one at 6100 ms goes through.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ctx = this.getApplication();

        // Mode 0 is MODE_PRIVATE; the same "UserInfo" file receives the user data after a
        // successful login.
        settings = getSharedPreferences("UserInfo", 0);

        // Registered in onCreate because registerForActivityResult must be called before the
        // activity is started.
        initActivityResultLauncher();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Shows a back icon and an empty title; onSupportNavigateUp turns the up action into a
        // back press.
        Tools.createToolbar(ctx, this, toolbar, null, "", R.drawable.ic_back, false, false, false);

        progressBar = findViewById(R.id.perfilProgressBar);
        // Raises the progress overlay above its sibling views so it covers the form when shown.
        progressBar.bringToFront();

        //Declaracion del campo email y contraseña

        textViewErrorEmail = findViewById(R.id.textViewErrorEmail);
        textViewErrorPassword = findViewById(R.id.textViewErrorPassword);

        editTextEmail = findViewById(R.id.editTextLoginEmail);
        editTextPassword = findViewById(R.id.editTextLoginPassword);

        TextView textViewForgotPassword = findViewById(R.id.textViewForgotPassword);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        textViewForgotPassword.setOnClickListener(view -> {
            // elapsedRealtime is monotonic, so changes to the wall clock cannot break the
            // throttle.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, ForgotPasswordActivity.class);
            startActivity(intent);
        });

        //Boton para logearse con google
        View buttonLoginGoogle = findViewById(R.id.buttonLoginGoogle);

        buttonLoginGoogle.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            signInGoogle();
        });
    }

    /**
     * Requests an ID token and a server auth code for the web client id, plus profile, email and
     * the profile scope, then opens the account picker; the result arrives in
     * activityResultLoginGoogle.
     */
    private void signInGoogle() {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)) //para poder obtener el token id para la llamada
                .requestServerAuthCode(getString(R.string.default_web_client_id))
                .requestProfile()
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activityResultLoginGoogle.launch(signInIntent);
    }

    /**
     * getResult throws ApiException when sign-in failed, and the toast then shows its status code;
     * on success the token and auth code go straight to setLoginGoogle.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String email = account.getEmail();
            String serverAuthCode = account.getServerAuthCode();
            setLoginGoogle(account.getIdToken(), serverAuthCode);
        } catch (ApiException e) {
            Toast.makeText(getApplicationContext(), e.getStatusCode() + ": " + e.getStatus(), Toast.LENGTH_SHORT).show();
        }
    }

    private void initActivityResultLauncher() {
        activityResultLoginGoogle = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is processed; any other result code returns without a
                    // message.
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Task<GoogleSignInAccount> gsTask = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        handleSignInResult(gsTask);
                    }
                });
    }

    /**
     * Checks each field separately so both errors can show at once, and sends a request only when
     * both are non-empty.
     */
    public void setLogin(View view) {

        try {

            // TextUtils.isEmpty is true for null or zero length only, so a field holding spaces
            // passes.
            if (TextUtils.isEmpty(editTextEmail.getText())) {

                textViewErrorEmail.setText(getString(R.string.email_must_not_be_empty));
                textViewErrorEmail.setVisibility(View.VISIBLE);

                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));

            } else {
                textViewErrorEmail.setVisibility(View.GONE);

                editTextEmail.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if (TextUtils.isEmpty(editTextPassword.getText())) {

                textViewErrorPassword.setText(getString(R.string.password_must_not_be_empty));
                textViewErrorPassword.setVisibility(View.VISIBLE);

                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
            } else {
                textViewErrorPassword.setVisibility(View.GONE);
                editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_background));
            }

            if (!TextUtils.isEmpty(editTextEmail.getText()) && !TextUtils.isEmpty(editTextPassword.getText())) {
                String email = editTextEmail.getText().toString();
                String password = editTextPassword.getText().toString();
                // The password is sent only as the SHA-256 hash of its UTF-8 bytes, written as 64
                // lowercase hex characters.
                String hashPassword = Hashing.sha256().hashString(password, StandardCharsets.UTF_8).toString();

                JSONObject params = new JSONObject();
                params.put("email", email);
                params.put("password", hashPassword);

                VolleyMultipartRequest getRequest = new VolleyMultipartRequest(Request.Method.POST,
                        "https://api.service.example/v19/users/getLogin.php",
                        params,
                        response -> {
                            try {
                                JSONObject responseMain = new JSONObject(new String(response.data));

                                // An rc not listed below leaves the screen unchanged, and parse
                                // failures are only printed on this path.
                                switch (responseMain.getInt("rc")) {
                                    case 100:
                                        JSONObject data = responseMain.getJSONObject("data");

                                        int userId = data.getInt("id");
                                        // The server URL-encodes the username, so for example
                                        // "a%20b" is stored as "a b".
                                        String username = URLDecoder.decode(data.getString("username"), "UTF-8");
                                        String profilePic = data.getString("profile_pic");
                                        demographicsDone = data.getBoolean("demographics_done");

                                        // apply writes to disk asynchronously, but the new values
                                        // can be read from settings at once.
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("userDemographicsDone", demographicsDone);
                                        editor.putInt("idUser", userId);
                                        editor.putString("profilePic", profilePic);
                                        editor.putInt("userType", Constants.USER_TYPE_NORMAL);
                                        editor.putString("userName", username);
                                        editor.apply();

                                        Tools.setUserToDeviceUuid(ctx);

                                        // On the email path the overlay appears only after success
                                        // and stays while the next screen opens.
                                        progressBar.setVisibility(View.VISIBLE);

                                        // Chooses between starting a fresh task and updating the
                                        // MainActivity already running.
                                        if (Constants.firstTimeLoginOpen) {
                                            Intent intent;
                                            if (demographicsDone) {
                                                intent = new Intent(ctx, MainActivity.class);
                                            } else {
                                                intent = new Intent(ctx, UserDemographicsActivity.class);
                                            }

                                            // NEW_TASK with CLEAR_TASK removes every activity of
                                            // the existing task, so back cannot return to the
                                            // login screens.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            this.startActivity(intent);
                                        } else {
                                            // This branch requires MainActivity.getInstance() to
                                            // return a live instance; it refreshes notifications,
                                            // last connection and the rating reminder there.
                                            MainActivity.getInstance().checkNewNotifications();
                                            MainActivity.getInstance().checkNewNotificationsRefresh();
                                            MainActivity.getInstance().updateUserLastConnection();
                                            MainActivity.getInstance().updateUserLastConnectionRefresh();
                                            MainActivity.getInstance().remindUserRatingApp();

                                            // The static ctx fields hold those activities while
                                            // they are open; finishing them lets this screen close
                                            // straight back to MainActivity.
                                            if (SignUpActivity.ctx != null) {
                                                ((SignUpActivity) SignUpActivity.ctx).finish();
                                            }
                                            if (InitialActivity.ctx != null) {
                                                ((InitialActivity) InitialActivity.ctx).finish();
                                            }
                                            this.finish();
                                        }
                                        Tools.logFirebaseEvent(ctx, new String[]{FirebaseAnalytics.Param.METHOD}, new String[]{"Email Log in"}, FirebaseAnalytics.Event.LOGIN);
                                        break;

                                    // Codes 106, 117 and 101 all report under the password field;
                                    // only 101 also marks that field with the error background.
                                    case 106:
                                        textViewErrorPassword.setText(getString(R.string.user_not_validated));
                                        textViewErrorPassword.setVisibility(View.VISIBLE);
                                        break;

                                    case 117:
                                        textViewErrorPassword.setText(getString(R.string.user_banned));
                                        textViewErrorPassword.setVisibility(View.VISIBLE);
                                        break;

                                    case 101:
                                        textViewErrorPassword.setText(getString(R.string.password_incorrect));
                                        textViewErrorPassword.setVisibility(View.VISIBLE);
                                        editTextPassword.setBackground(ContextCompat.getDrawable(ctx, R.drawable.edit_text_login_error_background));
                                        break;

                                    case 500:
                                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                        break;
                                }

                            } catch (JSONException | UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
                };
                ApiRequestQueue.getInstance(ctx).addToRequestQueue(getRequest);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the Google ID token, Constants.DEVICE_TYPE and the server auth code; success handling
     * matches setLogin except that userType is USER_TYPE_GOOGLE.
     */
    public void setLoginGoogle(String tokenId, String serverAuthCode) {
        try {

            JSONObject params = new JSONObject();
            params.put("idToken", tokenId);
            params.put("typeDevice", Constants.DEVICE_TYPE);
            params.put("serverAuthCode", serverAuthCode);

            VolleyMultipartRequest getRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.service.example/v19/users/getLoginGoogle.php",
                    params,
                    response -> {
                        try {
                            JSONObject responseMain = new JSONObject(new String(response.data));


                            switch (responseMain.getInt("rc")) {
                                case 100:
                                    JSONObject data = responseMain.getJSONObject("data");

                                    int userId = data.getInt("id");
                                    String username = URLDecoder.decode(data.getString("username"), "UTF-8");
                                    String profilePic = data.getString("profile_pic");
                                    // Read from the response, but nothing shown here reads newUser
                                    // afterwards.
                                    newUser = data.getBoolean("new_user");
                                    demographicsDone = data.getBoolean("demographics_done");

                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("userDemographicsDone", demographicsDone);
                                    editor.putInt("idUser", userId);
                                    editor.putString("profilePic", profilePic);
                                    editor.putInt("userType", Constants.USER_TYPE_GOOGLE);
                                    editor.putString("userName", username);
                                    editor.apply();

                                    Tools.setUserToDeviceUuid(ctx);

                                    progressBar.setVisibility(View.VISIBLE);

                                    if (Constants.firstTimeLoginOpen) {
                                        Intent intent;
                                        if (demographicsDone) {
                                            intent = new Intent(ctx, MainActivity.class);
                                        } else {
                                            intent = new Intent(ctx, UserDemographicsActivity.class);
                                        }

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        this.startActivity(intent);
                                    } else {
                                        MainActivity.getInstance().checkNewNotifications();
                                        MainActivity.getInstance().checkNewNotificationsRefresh();
                                        MainActivity.getInstance().updateUserLastConnection();
                                        MainActivity.getInstance().updateUserLastConnectionRefresh();
                                        MainActivity.getInstance().remindUserRatingApp();

                                        if (SignUpActivity.ctx != null) {
                                            ((SignUpActivity) SignUpActivity.ctx).finish();
                                        }
                                        if (InitialActivity.ctx != null) {
                                            ((InitialActivity) InitialActivity.ctx).finish();
                                        }
                                        this.finish();
                                    }
                                    Tools.logFirebaseEvent(ctx, new String[]{FirebaseAnalytics.Param.METHOD}, new String[]{"Google Log in"}, FirebaseAnalytics.Event.LOGIN);
                                    break;

                                // Signing out clears the cached Google account, so a later tap
                                // starts the picker again; this code shows no message.
                                case 101:
                                    progressBar.setVisibility(View.GONE);
                                    mGoogleSignInClient.signOut();

                                    break;

                                case 104:
                                    progressBar.setVisibility(View.GONE);
                                    mGoogleSignInClient.signOut();

                                    Toast.makeText(getApplicationContext(), ctx.getString(R.string.log_in_already_registred), Toast.LENGTH_SHORT).show();
                                    break;

                                //usuario baneado
                                case 117:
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
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }) {
            };

            // For Google the overlay appears before the request, unlike the email path. rc 100
            // keeps it while navigating, and 101, 104, 117 and 500 hide it.
            progressBar.setVisibility(View.VISIBLE);
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the system back button.
        onBackPressed();
        return true;
    }
}
