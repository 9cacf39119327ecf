/*
 * Lets a newly registered user enter a sign-up code, posts it to the server, and then moves the
 * user on to the next onboarding screen. The launching intent carries interestsDone and
 * tutorialDone, and intentOpenCore uses them to choose the next screen. intentOpenCore is reached
 * both on a successful code (rc 100) and on Cancel. The input panel starts hidden and is revealed
 * by a zoom animation once the enter transition has finished. Both buttons share one click
 * timestamp, so a tap on either blocks the other for a second.
 */
package com.lanranex.Activities.Initial.Activities;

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
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeSignUpInputActivity extends AppCompatActivity {

    /**
     * Application context rather than the activity; used for toasts, the request queue and the
     * intents built in intentOpenCore.
     */
    private Context ctx;
    private ConstraintLayout layoutInputCode;
    /**
     * Filled from the launching intent's extras, each defaulting to false when its key is absent.
     */
    private Boolean interestsDone, tutorialDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_sign_up_input);
        Tools.setLightStatusBar(CodeSignUpInputActivity.this);
        ctx = getApplication();
        if (getIntent().getExtras() != null) {
            interestsDone = getIntent().getExtras().getBoolean("interestsDone", false);
            tutorialDone = getIntent().getExtras().getBoolean("tutorialDone", false);
        }
        //Components
        EditText inputCodeSignUp = findViewById(R.id.inputCodeSignUp);
        Button buttonOK = findViewById(R.id.buttonOK);
        Button buttonCancel = findViewById(R.id.buttonCancel);
        layoutInputCode = findViewById(R.id.layoutInputCode);
        //Listeners
        buttonOK.setOnClickListener(v -> {
            // Prevent double execution of onClick in milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            // Whitespace-only input counts as empty, and it is the trimmed text that gets sent.
            if (!inputCodeSignUp.getText().toString().trim().isEmpty()) {
                setCodeUser(inputCodeSignUp.getText().toString().trim());
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.sign_up_code_empty), Toast.LENGTH_SHORT).show();
            }
        });
        buttonCancel.setOnClickListener(v -> {
            // Prevent double execution of onClick in milliseconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) return;
            mLastClickTime = SystemClock.elapsedRealtime();

            intentOpenCore();
        });
    }

    /**
     * Shared debounce state for both buttons. A click is dropped when less than delayClick (1000
     * ms) of elapsed realtime has passed since the last accepted click. For example, a last click
     * at 5000 ms and a tap at 5600 ms give 600 < 1000, so the listener returns early.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;

    /**
     * Interests are checked first, then the tutorial. For example, interestsDone true with
     * tutorialDone false opens TutorialActivity, and interestsDone false opens
     * UserInterestsActivity whatever tutorialDone is. This activity is not finished here.
     */
    private void intentOpenCore() {
        Intent intent;
        if (interestsDone) {
            if (tutorialDone) {
                intent = new Intent(ctx, MainActivity.class);
            } else {
                intent = new Intent(ctx, TutorialActivity.class);
            }
        } else {
            intent = new Intent(ctx, UserInterestsActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        // Animate input code layout
        ValueAnimator zoomInFast = ValueAnimator.ofFloat(0, 1);
        zoomInFast.setDuration(200);
        zoomInFast.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                layoutInputCode.setVisibility(View.VISIBLE);
            }
        });
        zoomInFast.addUpdateListener(animation -> {
            layoutInputCode.setScaleX((float) animation.getAnimatedValue());
            layoutInputCode.setScaleY((float) animation.getAnimatedValue());
        });
        zoomInFast.start();
    }

    /**
     * Sends the code as a multipart POST through the shared request queue, and the reply's rc
     * decides the outcome. rc 100 shows a success toast and continues to intentOpenCore. rc 101
     * reports a rejected code and stays on this screen. rc 500, an unparsable body, or a network
     * error shows the server-error toast. Any other rc does nothing.
     */
    public void setCodeUser(String code) {
        try {
            // Set parameters
            JSONObject params = new JSONObject();
            params.put("code", code);

            // Set request
            final VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.service-host.example/v19/users/useRegisterCode.php",
                    params,
                    response -> {
                        try {
                            JSONObject message = new JSONObject(new String(response.data));
                            final int rc = message.getInt("rc");
                            switch (rc) {
                                case 100:
                                    // OK
                                    Toast.makeText(getApplicationContext(), getString(R.string.sign_up_code_ok), Toast.LENGTH_SHORT).show();
                                    intentOpenCore();
                                    break;
                                case 101:
                                    // KO
                                    Toast.makeText(getApplicationContext(), getString(R.string.sign_up_code_ko), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            ) {
            };

            // Send
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        } catch (JSONException e) {
            // Reached only if the code cannot be put into the JSON parameters, in which case no
            // request is queued.
            e.printStackTrace();
        }
    }

}
