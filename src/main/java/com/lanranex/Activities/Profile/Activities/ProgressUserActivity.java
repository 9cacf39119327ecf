/*
 * Shows the user's level number, level title, points and completion percentage. onCreate binds the
 * views and calls getUserProgress, which POSTs an empty JSON body. When rc is 100, the callback
 * fills level, levelName, pointsStart, pointsEnd and percentageCompleted, then calls
 * initProgressUser to draw them and listenersProgress to wire the first options-menu item.
 * initProgressUser starts animProgressBar, whose start callback fades the header in, so the header
 * and the bar fill run together. The menu item opens InformationProgressActivity and ignores taps
 * that come less than delayClick ms apart.
 */
package com.lanranex.Activities.Profile.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressUserActivity extends AppCompatActivity {

    private Context ctx;
    private ProgressBar horizontalProgressBar;
    private ImageView imageViewLevel;
    private TextView textViewLevel, textViewTitleLevel, textViewPercentage, textViewTotal;
    /**
     * Set by onCreateOptionsMenu and read by listenersProgress to reach the first menu item.
     */
    private Menu optionsMenu;
    private LinearLayout linearLayoutHeader;
    /**
     * elapsedRealtime of the last accepted menu tap; the starting 0 lets the first tap through.
     */
    private long mLastClickTime = 0;    //disable spam
    /**
     * Minimum gap, in milliseconds, between two accepted taps.
     */
    private final Integer delayClick = 1000;

    /**
     * Level number as a server string; initProgressUser runs Integer.parseInt on it, so a
     * non-numeric value throws NumberFormatException.
     */
    private String level;
    /**
     * First filled from name_level, then replaced in initProgressUser by a local range title when
     * the level falls inside one of the five ranges.
     */
    private String levelName;
    private Integer pointsStart;
    private Integer pointsEnd;
    /**
     * End value of the progress bar animation and the number shown in textViewPercentage.
     */
    private Integer percentageCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress_user);
        ctx = getApplication();

        Toolbar toolbar = findViewById(R.id.toolbar);
        imageViewLevel = findViewById(R.id.imageViewLevel);
        textViewLevel = findViewById(R.id.textViewLevel);
        horizontalProgressBar = findViewById(R.id.horizontalProgressBar);
        textViewPercentage = findViewById(R.id.textViewPercentage);
        textViewTotal = findViewById(R.id.textViewTotal);
        textViewTitleLevel = findViewById(R.id.textViewTitleLevel);
        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);
        linearLayoutHeader = findViewById(R.id.linearLayoutHeader);

        main_toolbar_title.setText(ctx.getResources().getString(R.string.title_progress_user));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The only network call; every value on screen is set in its callback.
        getUserProgress();

    }

    private void listenersProgress() {

        // Both branches return true, so the click is consumed even when the debounce drops it.
        optionsMenu.getItem(0).setOnMenuItemClickListener(item -> {

            // Debounce, e.g. a second tap 400 ms after an accepted one returns early and opens no
            // second screen.
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {

                return true;

            }

            mLastClickTime = SystemClock.elapsedRealtime();
            // Records the open through Tools.logFirebaseEvent with one key/value pair, passed as
            // parallel arrays.
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"informacion progreso usuario"}, "open");

            Intent intent = new Intent(ctx, InformationProgressActivity.class);
            intent.putExtra("from", "UserProgress");
            startActivity(intent);

            return true;

        });

    }

    /**
     * Maps the numeric level onto five ascending thresholds in Constants: the first bound the
     * level does not exceed chooses the badge drawable and the range title. A level above
     * USER_RANGE_LEVEL_5 matches no branch, so the image is unchanged and levelName keeps the
     * server's name_level.
     */
    private void initProgressUser() {

        int levelInt = Integer.parseInt(level);

        // The branches must stay in ascending order, because each else-if relies on the earlier
        // bounds having failed; a level equal to a bound gets that bound's range.
        if (levelInt <= Constants.USER_RANGE_LEVEL_1) {

            imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_1));
            levelName = getString(R.string.range_level_1);

        } else if (levelInt <= Constants.USER_RANGE_LEVEL_2) {

            imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_2));
            levelName = getString(R.string.range_level_2);

        } else if (levelInt <= Constants.USER_RANGE_LEVEL_3) {

            imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_3));
            levelName = getString(R.string.range_level_3);

        } else if (levelInt <= Constants.USER_RANGE_LEVEL_4) {

            imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_4));
            levelName = getString(R.string.range_level_4);

        } else if (levelInt <= Constants.USER_RANGE_LEVEL_5) {

            imageViewLevel.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_user_level_5));
            levelName = getString(R.string.range_level_5);

        }

        textViewLevel.setText(level);
        textViewTitleLevel.setText(levelName);

        // The animation runs asynchronously, so the texts below are set at once while the bar is
        // still filling.
        animProgressBar();

        textViewPercentage.setText(percentageCompleted + getResources().getString(R.string.quests_percent));
        // For example, pointsStart 120 and pointsEnd 300 show as "120/300".
        textViewTotal.setText(pointsStart + "/" + pointsEnd);

    }

    /**
     * Fades linearLayoutHeader in over 200 ms, overriding the duration from fade_in. The view is
     * made visible in onAnimationStart, so it does not appear before the fade begins.
     */
    private void animateHeader() {

        Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mAnimation.setDuration(200);

        mAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                linearLayoutHeader.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        linearLayoutHeader.startAnimation(mAnimation);

    }

    private void animProgressBar() {

        // Counts from 0 to percentageCompleted over 200 ms; e.g. 45 sweeps the bar through 0..45.
        ValueAnimator anim = ValueAnimator.ofInt(0, percentageCompleted);
        anim.setDuration(200);

        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {

                super.onAnimationStart(animation);
                // Starts the header fade at the same moment the bar animation starts.
                animateHeader();

            }

        });

        // The cast holds because ofInt produces Integer values; each frame sets the bar's
        // progress.
        anim.addUpdateListener(animation -> horizontalProgressBar.setProgress((Integer) animation.getAnimatedValue()));
        anim.start();

    }

    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is kept so listenersProgress can attach its click handler; returning true shows
        // the menu.
        getMenuInflater().inflate(R.menu.menu_progress_user, menu);
        optionsMenu = menu;

        return true;

    }

    /**
     * No user id is put in params, so the request body is an empty JSON object.
     */
    private void getUserProgress() {

        try {

            final JSONObject params = new JSONObject();

            VolleyMultipartRequest getUserProgressRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/getUserProgress.php", params,
                    response -> {

                        try {

                            final JSONObject jsonData = new JSONObject(new String(response.data));

                            int rc = jsonData.getInt("rc");

                            switch (rc) {

                                case 100:

                                    JSONObject object_data = jsonData.getJSONObject("data");
                                    level = object_data.getString("level");
                                    levelName = object_data.getString("name_level");
                                    pointsStart = object_data.getInt("points_start");
                                    pointsEnd = object_data.getInt("points_end");
                                    percentageCompleted = object_data.getInt("percentage_completed");

                                    // All five fields are assigned before initProgressUser reads
                                    // them. The menu listener is attached only here, so the item
                                    // does nothing until a response with rc 100 arrives.
                                    initProgressUser();
                                    listenersProgress();

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;

                            }

                        } catch (JSONException e) {

                            // Parse failures are only logged, and the screen keeps its initial
                            // layout.
                            e.printStackTrace();

                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getUserProgressRequest);

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

}
