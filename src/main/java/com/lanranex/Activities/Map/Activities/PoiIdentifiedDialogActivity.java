/*
 * Shows a popup-style screen with a Lottie animation, whose content panel scales in after the
 * window's enter transition finishes. Three controls close it: the close view only finishes, the
 * don't-show-again text stores false under showDialogIdentified in the UserInfo preferences and
 * logs an event, and the accept text logs an event. The finish override fades the screen out on
 * each of these paths.
 */
package com.lanranex.Activities.Map.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class PoiIdentifiedDialogActivity extends AppCompatActivity {

    /**
     * Set to false after the first scale-in, so later calls to onEnterAnimationComplete do not
     * replay it.
     */
    private boolean initAnimation = true;
    private ConstraintLayout layoutIdentifiedPoi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poi_identified_dialog);

        // Set light status bar
        Tools.setLightStatusBar(this);

        // Init views
        layoutIdentifiedPoi = findViewById(R.id.layoutIdentifiedPoi);

        View viewCloseActivity = findViewById(R.id.viewCloseActivity);
        viewCloseActivity.setOnClickListener(v -> finish());

        TextView textViewDontShowAgain = findViewById(R.id.textViewDontShowAgain);
        textViewDontShowAgain.setOnClickListener(v -> {
            // Save to shared preferences that the dialog must not be shown again
            getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("showDialogIdentified", false).apply();

            // Send to firebase
            Tools.logFirebaseEvent(PoiIdentifiedDialogActivity.this, new String[]{"type"}, new String[]{"dialog identified dont show again"}, "select_action");

            // The preference is written with apply, which saves in the background, and the screen
            // closes right after.
            finish();
        });

        TextView textViewAccept = findViewById(R.id.textViewAccept);
        textViewAccept.setOnClickListener(v -> {
            // Send to firebase
            Tools.logFirebaseEvent(PoiIdentifiedDialogActivity.this, new String[]{"type"}, new String[]{"dialog identified accept"}, "select_action");
            finish();
        });

        // Init lottie animation
        LottieAnimationView lottieRouteCompleted = findViewById(R.id.lottieRouteCompleted);

        // When animation ends, start a short value animation
        lottieRouteCompleted.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1.2f);
                animator.setDuration(300);
                animator.start();
            }
        });

        // Starts the Lottie playback; the listener added above runs when it ends.
        lottieRouteCompleted.playAnimation();
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        if (initAnimation) {
            // Start animation from scale 0 to 1 and set visibility to visible
            // at the start of the animation, if not, it would be shown before
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1f);
            // The value runs from 0 to 1 over 200 ms and is applied to both axes, so the panel
            // grows without stretching; with the default easing, the scale is 0.5 at 100 ms.
            animator.setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    layoutIdentifiedPoi.setVisibility(View.VISIBLE);
                }
            });
            animator.addUpdateListener(valueAnimator -> {
                // getAnimatedValue returns a Float here because the animator was built with
                // ofFloat, so the cast holds.
                layoutIdentifiedPoi.setScaleX((float) valueAnimator.getAnimatedValue());
                layoutIdentifiedPoi.setScaleY((float) valueAnimator.getAnimatedValue());
            });
            animator.start();

            // Display animation only once
            initAnimation = false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for the entering screen and fade_out for this one replaces the default closing
        // transition.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
