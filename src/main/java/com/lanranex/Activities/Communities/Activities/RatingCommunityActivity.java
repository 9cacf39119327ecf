/*
 * Presents a five-step rating prompt for a community and submits the chosen score. After the enter
 * transition, the prompt layout scales in from nothing. Tapping one of five icons swaps it to its
 * selected drawable, logs an analytics event, posts the score and disables all icons. A successful
 * reply changes the title and subtitle, plays a Lottie animation and closes the screen when that
 * animation ends; the close button and back press log a dismiss event instead. idCommunity, read
 * from the launching intent, is attached to the request and to every logged event.
 */
package com.lanranex.Activities.Communities.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingCommunityActivity extends AppCompatActivity {

    //Variables
    private Context ctx;
    /**
     * Stays 0 if the activity is launched without this extra; it labels every logged event and the
     * submitted review.
     */
    private int idCommunity;
    /**
     * Each icon's listener passes its own fixed score from 1 to 5.
     */
    private ImageView imageViewRating1, imageViewRating2, imageViewRating3, imageViewRating4, imageViewRating5;
    private ConstraintLayout layoutInputRating;
    private TextView textViewTitle, textViewSubtitle;
    private LottieAnimationView inputRatingLottie;

    /**
     * Guards the scale-in so it runs only the first time onEnterAnimationComplete is called.
     */
    private boolean initAnimation   = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rating_community);

        Tools.setLightStatusBar(this);

        this.ctx = this;

        //Get the param
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            idCommunity = extras.getInt("idCommunity");
        }

        layoutInputRating = findViewById(R.id.layoutInputRating);
        // getLayoutTransition returns null unless the layout declares one (for example
        // animateLayoutChanges in XML), so this line depends on the layout. Enabling CHANGING
        // animates the container's resize when the title and subtitle change after a successful
        // submission.
        layoutInputRating.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        textViewTitle = findViewById(R.id.textViewTitle);
        inputRatingLottie = findViewById(R.id.inputRatingLottie);
        textViewSubtitle = findViewById(R.id.textViewSubtitle);

        // The close button logs its own dismiss label before finishing, so it is recorded
        // separately from a back-button dismissal.
        findViewById(R.id.closeActivity).setOnClickListener(v -> {
            Tools.logFirebaseEvent(ctx,
                    new String[] { "type" },
                    new String[] { "dismiss rating community click out" },
                    "select_action",
                    String.valueOf(idCommunity),
                    Constants.ANALYTICS_TYPE_COMMUNITY
            );

            finish();
        });
        imageViewRating1 = findViewById(R.id.imageViewRating1);
        // The cast holds because each listener is attached to that ImageView itself.
        imageViewRating1.setOnClickListener(v -> handleRatingClick((ImageView)v, 1));

        imageViewRating2 = findViewById(R.id.imageViewRating2);
        imageViewRating2.setOnClickListener(v -> handleRatingClick((ImageView)v, 2));

        imageViewRating3 = findViewById(R.id.imageViewRating3);
        imageViewRating3.setOnClickListener(v -> handleRatingClick((ImageView)v, 3));

        imageViewRating4 = findViewById(R.id.imageViewRating4);
        imageViewRating4.setOnClickListener(v -> handleRatingClick((ImageView)v, 4));

        imageViewRating5 = findViewById(R.id.imageViewRating5);
        imageViewRating5.setOnClickListener(v -> handleRatingClick((ImageView)v, 5));

    }

    /**
     * The order matters: the icon is swapped and the review sent before disableAllRatingViews
     * runs. Nothing in this class re-enables the icons, so only one score can be submitted per
     * visit.
     */
    private void handleRatingClick(ImageView imageView, int rating) {
        imageView.setImageDrawable(ContextCompat.getDrawable(this.ctx, getDrawableResourceForRating(rating)));
        setJoinCommunityReview(rating);
        disableAllRatingViews();
    }

    /**
     * Maps a score to its selected drawable and, as a side effect, logs one analytics event naming
     * that score; e.g. 3 logs "select rating community 3" and returns ic_rating_3_selected.
     */
    private int getDrawableResourceForRating(int rating) {
        switch (rating) {
            case 1:
                Tools.logFirebaseEvent(ctx,
                        new String[] { "type" },
                        new String[] { "select rating community 1" },
                        "select_action",
                        String.valueOf(idCommunity),
                        Constants.ANALYTICS_TYPE_COMMUNITY
                );
                return R.drawable.ic_rating_1_selected;
            case 2:
                Tools.logFirebaseEvent(ctx,
                        new String[] { "type" },
                        new String[] { "select rating community 2" },
                        "select_action",
                        String.valueOf(idCommunity),
                        Constants.ANALYTICS_TYPE_COMMUNITY
                );
                return R.drawable.ic_rating_2_selected;
            case 3:
                Tools.logFirebaseEvent(ctx,
                        new String[] { "type" },
                        new String[] { "select rating community 3" },
                        "select_action",
                        String.valueOf(idCommunity),
                        Constants.ANALYTICS_TYPE_COMMUNITY
                );
                return R.drawable.ic_rating_3_selected;
            case 4:
                Tools.logFirebaseEvent(ctx,
                        new String[] { "type" },
                        new String[] { "select rating community 4" },
                        "select_action",
                        String.valueOf(idCommunity),
                        Constants.ANALYTICS_TYPE_COMMUNITY
                );
                return R.drawable.ic_rating_4_selected;
            case 5:
                Tools.logFirebaseEvent(ctx,
                        new String[] { "type" },
                        new String[] { "select rating community 5" },
                        "select_action",
                        String.valueOf(idCommunity),
                        Constants.ANALYTICS_TYPE_COMMUNITY
                );
                return R.drawable.ic_rating_5_selected;
            // Scores outside 1 to 5 are rejected; the five click listeners in onCreate never pass
            // any other value.
            default:
                throw new IllegalArgumentException("Invalid rating: " + rating);
        }
    }

    /**
     * Disabling stops further taps on every icon, including the ones that were not picked.
     */
    private void disableAllRatingViews() {
        imageViewRating1.setEnabled(false);
        imageViewRating2.setEnabled(false);
        imageViewRating3.setEnabled(false);
        imageViewRating4.setEnabled(false);
        imageViewRating5.setEnabled(false);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        if (initAnimation) {
            // The animated value goes from 0 to 1 over 200 ms and is applied to both scale axes;
            // e.g. at 100 ms the prompt is drawn at about half size.
            ValueAnimator scaleEffect = ValueAnimator.ofFloat(0.0f, 1.0f);
            scaleEffect.setDuration(200);
            scaleEffect.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible only once scaling starts from 0, so it first shows at zero
                    // size.
                    layoutInputRating.setVisibility(View.VISIBLE);
                }
            });
            scaleEffect.addUpdateListener(valueAnimator -> {
                layoutInputRating.setScaleX((Float) valueAnimator.getAnimatedValue());
                layoutInputRating.setScaleY((Float) valueAnimator.getAnimatedValue());
            });
            scaleEffect.start();

            initAnimation = false;
        }

    }

    @Override
    public void onBackPressed() {
        // The back dismissal is logged under its own label, distinct from the close button's.
        super.onBackPressed();
        Tools.logFirebaseEvent(ctx,
                new String[] { "type" },
                new String[] { "dismiss rating community back" },
                "select_action",
                String.valueOf(idCommunity),
                Constants.ANALYTICS_TYPE_COMMUNITY
        );
    }

    /**
     * Send a review for a specific community
     *
     * @param rating The rating of the review
     */
    public void setJoinCommunityReview(int rating) {
        try {
            JSONObject jsonDataSend = new JSONObject();
            jsonDataSend.put("idCommunity", idCommunity);
            // The body pairs the community with the score, e.g. {"idCommunity":7,"review":4}.
            jsonDataSend.put("review", rating);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(com.android.volley.Request.Method.POST, "https://api.community-app.example/v19/" + "/communities/setCommunityReview.php", jsonDataSend, response -> {
                try {
                    JSONObject jsonData = new JSONObject(new String(response.data));
                    // Only rc 100 and 500 are acted on; any other code shows nothing and leaves
                    // the icons disabled.
                    switch (jsonData.getInt("rc")) {
                        case 100:
                            //Request OK
                            textViewTitle.setText(getString(R.string.rating_dialog_title_done));
                            textViewSubtitle.setText(R.string.rating_dialog_subtitle_done);
                            // The listener is added before playAnimation so that the activity
                            // finishes as soon as the animation ends; the done texts stay visible
                            // meanwhile.
                            inputRatingLottie.addAnimatorListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    finish();
                                }
                            });
                            inputRatingLottie.playAnimation();
                            break;
                        case 500:
                            //Error
                            Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException e) {
                    // A malformed reply is only printed as a stack trace: unlike the error
                    // listener, no toast is shown and the screen stays open.
                    e.printStackTrace();
                }

            }, error -> {
                // On a Volley network or HTTP failure the prompt stays open with its icons
                // disabled.
                Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            // Queuing starts the request; this method returns before any reply is handled.
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            // Only building the JSON body can throw here; then no request is sent and no message
            // appears.
            e.printStackTrace();
        }
    }

}
