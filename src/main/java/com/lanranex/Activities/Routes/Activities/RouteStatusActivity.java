/*
 * Shows how far the user has got through one route, with each point of interest marked as visited
 * or not. onCreate reads the route id, visit percentage and counts from the launching intent,
 * animates a header bar up to that percentage, and posts the route id to the server. A reply with
 * code 100 fills listItems with one RouteStatusItem per point, then loadItems binds the list and
 * fades out the loading overlay. The percentage extra must be an integer followed by a
 * two-character suffix such as " %", because loadHeader parses it.
 */
package com.lanranex.Activities.Routes.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Routes.Adapters.RouteStatusAdapter;
import com.lanranex.Activities.Routes.Models.RouteStatusItem;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteStatusActivity extends AppCompatActivity {

    private Context ctx;
    /**
     * Only the response handler appends to this list and nothing clears it, so getRouteStatus is
     * called just once, from onCreate.
     */
    private final ArrayList<RouteStatusItem> listItems = new ArrayList<>();
    private String idRoute;
    private String percentageVisited;
    private String totalPoisStr;

    private LinearLayout linearLayoutEmptyView;
    private RecyclerView recyclerViewPois;
    private ProgressBar horizontalProgressBar;
    private TextView textViewTotalPois;
    private TextView textViewPercentage;
    private LinearLayout layoutHeader;
    private LinearLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_status);
        ctx = this;

        // Intent
        idRoute = getIntent().getStringExtra("idRoute");
        percentageVisited = getIntent().getStringExtra("percentageIdentified");
        String totalPois = getIntent().getStringExtra("numItems");
        String pois = getIntent().getStringExtra("visitedPois");
        // For visitedPois "3" and numItems "10" this gives "3/10". A missing extra appears as
        // "null" because of string concatenation.
        totalPoisStr = pois + "/" + totalPois;

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textTitle = findViewById(R.id.main_toolbar_title);
        textTitle.setText(ctx.getResources().getString(R.string.route_status));
        textTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Views
        textViewTotalPois = findViewById(R.id.textViewTotalPois);
        textViewPercentage = findViewById(R.id.textViewPercentage);
        horizontalProgressBar = findViewById(R.id.horizontalProgressBar);
        layoutHeader = findViewById(R.id.layoutHeader);
        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);
        recyclerViewPois = findViewById(R.id.recyclerViewPois);

        // The header is filled from intent data alone, so it animates in whether or not the
        // network request succeeds.
        loadHeader();

        progressBar = findViewById(R.id.progressBarProgressRoute);
        LottieAnimationView lottieAnimationView = findViewById(R.id.progressLottie);
        lottieAnimationView.playAnimation();

        // The request is sent last, after progressBar has been looked up, because both the success
        // and failure handlers fade that overlay through hideProgressBarDescription.
        getRouteStatus();
    }

    /**
     * Shows the empty view when no points came back, binds a new adapter over listItems, and then
     * fades out the loading overlay. It is reached only from the code 100 branch of
     * getRouteStatus.
     */
    private void loadItems() {
        if (listItems.size() == 0) {
            linearLayoutEmptyView.setVisibility(View.VISIBLE);
        } else {
            linearLayoutEmptyView.setVisibility(View.GONE);
        }
        RouteStatusAdapter adapter = new RouteStatusAdapter(this, listItems);
        recyclerViewPois.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        recyclerViewPois.setAdapter(adapter);
        hideProgressBarDescription();
    }

    private void loadHeader() {
        // The percentage string ends with " %", which is stripped before parsing
        ValueAnimator animator = ValueAnimator.ofInt(0, Integer.parseInt(percentageVisited.substring(0, percentageVisited.length() - 2)));
        // For "75 %", the substring keeps "75", so the bar runs from 0 to 75 over 400 ms. A value
        // that is not an integer followed by a two-character suffix throws NumberFormatException
        // out of onCreate.
        animator.setDuration(400);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                textViewTotalPois.setText(totalPoisStr);
                String result = percentageVisited + " " + getString(R.string.visited_singular);
                textViewPercentage.setText(result);
                animateHeader();
            }
        });
        // Each animation frame pushes the current integer value into the progress bar, so the bar
        // grows from 0 up to the parsed percentage.
        animator.addUpdateListener(valueAnimator -> horizontalProgressBar.setProgress((int) valueAnimator.getAnimatedValue()));
        animator.start();
    }

    /**
     * Loads the fade_in resource but overrides its duration to 200 ms.
     */
    private void animateHeader() {
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // layoutHeader is made visible when the fade starts, so the fade is seen rather
                // than finishing on a view that is not shown.
                layoutHeader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layoutHeader.startAnimation(anim);
    }

    /**
     * Fades the loading overlay from opaque to transparent over 400 ms and then removes it.
     */
    public void hideProgressBarDescription() {
        Animation anim = new AlphaAnimation((float) 1.0, (float) 0.0);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting GONE at the end is what keeps the overlay hidden, because a view
                // animation alone does not persist its final alpha on the view.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        progressBar.startAnimation(anim);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Posts {"idRoute": idRoute} as a multipart request and handles the JSON reply in the listener
     * below.
     */
    private void getRouteStatus() {
        try {
            JSONObject paramsJSON = new JSONObject();
            paramsJSON.put("idRoute", idRoute);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app-host.example/v19/routes/getRouteStatus.php", paramsJSON, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    // Only rc 100 fills the list and 500 shows a toast. Any other code or a
                    // network error leaves the loading overlay visible.
                    switch (jsonObject.getInt("rc")) {
                        case 100:
                            // The reply must hold data.pois as an array. Each entry needs id,
                            // name, image, visited and saved, and the name is URL-decoded from
                            // UTF-8.
                            JSONObject json = jsonObject.getJSONObject("data");
                            JSONArray jsonArray = json.getJSONArray("pois");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);

                                String idPoi = item.getString("id");
                                String namePoi = URLDecoder.decode(item.getString("name"), "UTF-8");
                                String imagePoi = item.getString("image");
                                Boolean isVisited = item.getBoolean("visited");
                                Boolean isSaved = item.getBoolean("saved");

                                RouteStatusItem model = new RouteStatusItem(idPoi, namePoi, imagePoi, isVisited, isSaved);
                                // If a later entry throws, the entries already added stay in
                                // listItems, but loadItems is not called for them.
                                listItems.add(model);
                            }
                            loadItems();
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // A malformed reply or failed decoding shows the server-error toast and still
                    // removes the overlay, unlike the network-error path below.
                    e.printStackTrace();
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    hideProgressBarDescription();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
