/*
 * Shows a route-completed screen whose animations run in a fixed chain. When the window's enter
 * transition finishes, the card scales up from 0 to full size over 200 ms. Meanwhile the
 * percentage counts from 0 to 100 over one second and a Lottie animation plays. When the Lottie
 * animation ends, a 300 ms pause runs, then the frame resizes to 200 dp and the message fades in.
 * Tapping the close view or the accept text finishes the activity.
 */
package com.lanranex.Activities.Routes.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class RouteCompletedDialogActivity extends AppCompatActivity {
    private Context ctx;
    private ConstraintLayout layoutItemRouteFinish;
    private LinearLayout linearLayoutFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_completed_dialog);
        Tools.setLightStatusBar(this);
        ctx = this;

        layoutItemRouteFinish = findViewById(R.id.layoutItemRouteFinish);

        View viewCloseActivity = findViewById(R.id.viewCloseActivity);
        linearLayoutFrame = findViewById(R.id.linearLayoutFrame);
        viewCloseActivity.setOnClickListener(view -> {
            finish();
        });

        TextView textViewMessage = findViewById(R.id.textViewMessage);
        TextView textViewAccept = findViewById(R.id.textViewAccept);

        textViewAccept.setOnClickListener(v -> finish());

        LottieAnimationView animationRouteCompleted = findViewById(R.id.lottieRouteCompleted);
        animationRouteCompleted.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The animated value is never read; this 300 ms animator only delays the next step
                // until its end callback.
                ValueAnimator valueAnimatorInvisible = ValueAnimator.ofFloat(0, 1.2f);
                valueAnimatorInvisible.setDuration(300);
                valueAnimatorInvisible.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Animate height layout
                        ValueAnimator valueAnimator = ValueAnimator.ofInt(linearLayoutFrame.getMeasuredHeight(), (int) Tools.convertDpToPixel(200, ctx));
                        valueAnimator.addUpdateListener(animatorHeight -> {
                            int height = (int) animatorHeight.getAnimatedValue();

                            ViewGroup.LayoutParams layoutParams = linearLayoutFrame.getLayoutParams();
                            layoutParams.height = height;
                            linearLayoutFrame.setLayoutParams(layoutParams);
                        });
                        valueAnimator.setDuration(200);
                        valueAnimator.start();

                        // The message is made visible when the fade starts, so it appears together
                        // with the fade-in.
                        YoYo.with(Techniques.FadeIn)
                                .duration(200)
                                .withListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        textViewMessage.setVisibility(View.VISIBLE);
                                    }
                                })
                                .playOn(textViewMessage);
                    }
                });
                valueAnimatorInvisible.start();
            }
        });
        animationRouteCompleted.playAnimation();

        TextView textViewPercentage = findViewById(R.id.textViewPercentage);
        // Counts 0 to 100 over 1000 ms and writes the integer as plain text on each frame,
        // independent of the Lottie timing.
        ValueAnimator valueAnimatorPercentage = ValueAnimator.ofInt(0, 100);
        valueAnimatorPercentage.setDuration(1000);
        valueAnimatorPercentage.addUpdateListener(animation -> textViewPercentage.setText(animation.getAnimatedValue().toString()));
        valueAnimatorPercentage.start();

    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        // Runs after the window enter animation, so the card appears once the screen is in place;
        // it is shown when the animation starts and scaled on both axes from 0 to 1 over 200 ms.
        ValueAnimator valueAnimatorVisible = ValueAnimator.ofFloat(0, 1);
        valueAnimatorVisible.setDuration(200);
        valueAnimatorVisible.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                layoutItemRouteFinish.setVisibility(View.VISIBLE);
            }
        });
        valueAnimatorVisible.addUpdateListener(animation -> {
            // The cast to Float works because ofFloat supplies boxed Float values.
            layoutItemRouteFinish.setScaleX((Float) animation.getAnimatedValue());
            layoutItemRouteFinish.setScaleY((Float) animation.getAnimatedValue());
        });
        valueAnimatorVisible.start();
    }
}
