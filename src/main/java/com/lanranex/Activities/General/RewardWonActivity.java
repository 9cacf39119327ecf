/*
 * Shows a reward-won message with the reward icon, then lets the user either close the screen or
 * open the related route. onCreate copies the route and reward details from the intent extras into
 * fields, fills the HTML message and loads the icon with Glide. Once the enter animation
 * completes, the reward panel pops in by scaling from 0 to 1. Every close goes through the
 * overridden finish, which applies a fade-out exit animation.
 */
package com.lanranex.Activities.General;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.lanranex.Activities.Routes.Activities.RouteActivity;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.R;

public class RewardWonActivity extends AppCompatActivity {
    /**
     * Makes the pop-in run only the first time onEnterAnimationComplete is called for this
     * instance.
     */
    private boolean initAnimation = true;
    private LinearLayout layoutReward;
    private String idRoute;
    private String routeName;
    private String ownerName;
    private String icon;
    /**
     * When true, the open-route button only closes this screen instead of starting RouteActivity.
     * It stays false when the extra is absent.
     */
    private boolean sameRoute = false;
    private String rewardName;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_won);

        Tools.setLightStatusBar(this);

        Bundle bundle;
        // Without extras, every string field stays null and is passed on as null to the message
        // format and to Glide.
        if ((bundle = getIntent().getExtras()) != null) {
            idRoute = bundle.getString("idRoute");
            routeName = bundle.getString("routeName");
            ownerName = bundle.getString("ownerName");
            icon = bundle.getString("icon");
            rewardName = bundle.getString("rewardName");
            sameRoute = bundle.getBoolean("sameRoute", false);
        }

        Log.d("icon", icon + "");

        TextView textViewMessage = findViewById(R.id.textViewMessage);
        TextView textViewOpenRoute = findViewById(R.id.textViewOpenRoute);
        ImageView imageViewIcon = findViewById(R.id.imageViewIcon);
        layoutReward = findViewById(R.id.layoutReward);

        findViewById(R.id.viewCloseActivity).setOnClickListener(v -> finish());

        // The string resource is formatted with the reward, route and owner names, then rendered
        // as HTML.
        textViewMessage.setText(Html.fromHtml(getString(R.string.description_won_reward, rewardName, routeName, ownerName)));

        Glide.with(this).load(icon)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .error(R.drawable.default_image)
                .into(imageViewIcon);

        textViewOpenRoute.setOnClickListener(view -> {
            // For a different route, this starts RouteActivity for idRoute with myRoute false and
            // logs an open event. In both cases this screen then finishes.
            if (!sameRoute) {
                Intent intent = new Intent(getApplicationContext(), RouteActivity.class);
                intent.putExtra("idRoute", idRoute);
                intent.putExtra("myRoute", false);
                startActivity(intent);
                Tools.logFirebaseEvent(this, new String[]{"to"}, new String[]{"route promoted"}, "open", idRoute, Constants.ANALYTICS_TYPE_ROUTE);
            }

            finish();
        });
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        if (initAnimation) {
            // Runs from 0 to 1 over 200 ms. The panel becomes visible at the start, and each value
            // is applied to both scale axes, so the panel grows from nothing to full size.
            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.setDuration(200);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    layoutReward.setVisibility(View.VISIBLE);
                }
            });
            anim.addUpdateListener(valueAnimator -> {
                layoutReward.setScaleX((Float) valueAnimator.getAnimatedValue());
                layoutReward.setScaleY((Float) valueAnimator.getAnimatedValue());
            });
            anim.start();
            initAnimation = false;
        }
    }

    public void finish() {
        super.finish();
        // Gives no enter animation to the next screen and a fade-out to this one. It applies to
        // every finish call, including the close view and the open-route button.
        overridePendingTransition(0, R.anim.fade_out);
    }
}
