/*
 * Final step of account deletion: the user types the code they received, and the activity posts it
 * with the reason carried over from DeleteAccountActivity. Taps on the delete button are debounced
 * by delayClick milliseconds. On result code 100 it clears local cache, application data and the
 * device token, signs out of Google for Google users and removes the stored user id and uuid. It
 * then closes the session, and in that call's callback clears the task and opens InitialActivity.
 * The input card pops in with a 200 ms scale animation once the enter transition completes.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.lanranex.Activities.Initial.Activities.InitialActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InputCodeDeleteAccountActivity extends AppCompatActivity {

    private ConstraintLayout layoutInputCode;
    /**
     * Read from the "UserInfo" preferences, defaulting to the normal type. It decides whether
     * Google sign-out runs after deletion.
     */
    private Integer userType;
    private Context ctx;
    private String codeDelete;
    private String reason;
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted taps on the delete button.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_code_delete_account);

        Tools.setLightStatusBar(this);

        userType = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getInt("userType", Constants.USER_TYPE_NORMAL);

        ctx = this;

        layoutInputCode = findViewById(R.id.layoutInputCode);
        Button buttonDelete = findViewById(R.id.buttonDelete);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        EditText editTextInputCode = findViewById(R.id.inputCodeDeleteAccount);

        // Without extras, reason stays null when deleteUserAccount encodes it.
        if (getIntent().getExtras() != null){
            reason = getIntent().getExtras().getString("reason");
        }

        buttonDelete.setOnClickListener(view -> {
            // Debounce on elapsed real time: with the last tap at 5000 ms, a tap at 5600 gives 600
            // < 1000 and is ignored, while a tap at 6100 is accepted.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            // The timestamp is updated before the empty check, so even a rejected empty-code tap
            // starts a new 1000 ms window.
            mLastClickTime = SystemClock.elapsedRealtime();

            if (!editTextInputCode.getText().toString().isEmpty()) {
                codeDelete = editTextInputCode.getText().toString();
                deleteUserAccount();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sign_up_code_empty), Toast.LENGTH_SHORT).show();
            }
        });

        // Cancelling only closes this screen and returns to the reason picker.
        buttonCancel.setOnClickListener(view -> finish());
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // Animates a value from 0 to 1 that is applied as both X and Y scale, growing the card
        // from nothing to full size.
        ValueAnimator xScaleAnim = ValueAnimator.ofFloat(0f,1f);
        xScaleAnim.setDuration(200);
        xScaleAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // The card becomes visible only as the animation begins, so it is first seen at
                // the scale-0 starting value.
                layoutInputCode.setVisibility(View.VISIBLE);
            }
        });

        xScaleAnim.addUpdateListener(valueAnimator -> {
            layoutInputCode.setScaleX((Float) valueAnimator.getAnimatedValue());
            layoutInputCode.setScaleY((Float) valueAnimator.getAnimatedValue());
        });

        xScaleAnim.start();
    }

    public void deleteUserAccount() {

        try{

            JSONObject currentAccount = new JSONObject();
            // The reason is URL-encoded as UTF-8 before going into the JSON, so "No lo uso" is
            // sent as "No+lo+uso" and accented letters become %XX sequences.
            currentAccount.put("reason",  URLEncoder.encode(reason, "UTF-8"));
            currentAccount.put("code",  codeDelete);

            // Send to server
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.appserver.example/v19/users/deleteUserAccount.php", currentAccount,
                    response -> {
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(new String(response.data));
                            int resultCode = obj.getInt("rc");

                            switch (resultCode) {
                                case 100: {
                                    // delete cache data
                                    Tools.deleteCache(ctx);
                                    // clear application data
                                    Tools.clearApplicationData(ctx);
                                    // remove device token
                                    Tools.removeDeviceToken(ctx);
                                    // log out and delete entries from shared preferences
                                    if (userType == Constants.USER_TYPE_GOOGLE){
                                        // Runs only for Google users; other account types skip the
                                        // Google sign-out.
                                        Tools.signOutGoogle(ctx);
                                    }
                                    // apply() writes the preference removal asynchronously; the
                                    // in-memory values are gone immediately.
                                    getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                                            .edit()
                                            .remove("idUser")
                                            .remove("uuid")
                                            .apply();

                                    // The navigation steps run inside this callback, so the app
                                    // moves on only when Tools.closeUserSession invokes it.
                                    Tools.closeUserSession(ctx, true, () -> {

                                        // reset first time login screen condition
                                        Constants.firstTimeLoginOpen = true;

                                        // finishAffinity closes this activity and every activity
                                        // below it in the task, so back cannot return to screens
                                        // of the deleted account. InitialActivity is then started
                                        // fresh.
                                        finishAffinity();
                                        Intent intent = new Intent(getApplicationContext(), InitialActivity.class);
                                        startActivity(intent);
                                        Toast.makeText(ctx, getString(R.string.delete_account_dialog_confirmation), Toast.LENGTH_SHORT).show();
                                        finish();
                                    });


                                    break;
                                }

                                // Code 116 shows the deletion error message and leaves the user on
                                // this screen to try again.
                                case 116: {
                                    Toast.makeText(ctx, getString(R.string.delete_account_dialog_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                case 101: {
                                    Toast.makeText(ctx, getString(R.string.error_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                case 500: {
                                    // Server error
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that cannot be parsed is reported the same way as a
                            // server error.
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
