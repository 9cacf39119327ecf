/*
 * Shows the signed-in user's own routes so the POI passed in the "idPoi" extra can be added to
 * one, and offers a button to create a new route instead. onCreate reads the user id and POI id,
 * sets up the toolbar and views, then loads the first page with getMyRoutes. The first successful
 * response builds the adapter, layout manager and endless-scroll listener; later pages arrive
 * through that listener, which appends to the shared listRoutes and notifies the adapter of the
 * inserted range. The create-route screen is launched for a result, and a RESULT_OK finishes this
 * activity too.
 */
package com.lanranex.Activities.POIDetails.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanranex.Activities.POIDetails.Adapters.AddPoiToRouteAdapter;
import com.lanranex.Activities.Routes.Activities.CreateRouteActivity;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPoiToRouteActivity extends AppCompatActivity {
    public FloatingActionButton floatingButtonCreateRoute;
    public LinearLayout addPoiRouteProgressBar;
    public LottieAnimationView progressLottieUpdate;
    /**
     * While true, both the back button and the toolbar up arrow do nothing, because
     * onSupportNavigateUp routes through onBackPressed.
     */
    public boolean modifyingRoute = false;

    /**
     * Registered inside onCreate, as the androidx result API requires registration before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> activityResultCreateRoute;

    private Context ctx;
    private Activity thisActivity;
    private RecyclerView recyclerViewMyRoutes;
    private AddPoiToRouteAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout progressBar;
    private LottieAnimationView progressLottie;
    /**
     * Page size, used both by the scroll listener and to detect the last page when a response
     * brings fewer rows.
     */
    private final Integer LIMIT = 20;
    private LinearLayout linearLayoutEmptyView;
    /**
     * Turned false once a page returns fewer than LIMIT rows or rc 101 on a load-more, after which
     * scroll events stop sending requests.
     */
    private Boolean loadMore = true;
    private String idPoi;
    private int idUserApp;
    private int countList = 0;
    /**
     * Shared with the adapter; each page's rows are appended here before the adapter is told about
     * the new range.
     */
    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    /**
     * Time of the last accepted button click, compared against delayClick in milliseconds.
     */
    private long mLastClickTime = 0;
    private final int delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poi_to_route);

        ctx = this;
        thisActivity = this;

        SharedPreferences sharedPref = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // Falls back to 0 when no id is stored, and that 0 is then sent as the user id.
        idUserApp = sharedPref.getInt("idUser", 0);

        Bundle extras = getIntent().getExtras();
        // idPoi stays null when the activity is started without extras, and null is then passed on
        // to the adapter and the create-route screen.
        if (extras != null) {
            idPoi = extras.getString("idPoi");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);

        toolbarTitle.setText(ctx.getResources().getString(R.string.my_routes));
        // The right padding converts a dp integer resource to pixels, which offsets the title
        // inside the toolbar.
        toolbarTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(ctx.getResources().getInteger(
                R.integer.spacing_item_toolbar), ctx), 0);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        progressBar = findViewById(R.id.progressBar);
        progressLottie = findViewById(R.id.progressLottie);
        progressBar.bringToFront();
        addPoiRouteProgressBar = findViewById(R.id.addPoiRouteProgressBar);
        progressLottieUpdate = findViewById(R.id.progressLottieUpdate);
        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);

        recyclerViewMyRoutes = findViewById(R.id.recyclerViewMyRoutes);

        // On RESULT_OK from the create-route screen this activity finishes as well; any other
        // result leaves the list on screen.
        activityResultCreateRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        finish();
                    }
                });

        floatingButtonCreateRoute = findViewById(R.id.floatingButtonCreateRoute);
        floatingButtonCreateRoute.setOnClickListener(v -> {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(ctx, CreateRouteActivity.class);
            intent.putExtra("idPoi", idPoi);
            activityResultCreateRoute.launch(intent);

            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"create route add poi"}, "open");

        });

        // The first load sends offset 0 with isLoadMore false, which shows the progress overlay
        // and creates the adapter on success.
        getMyRoutes(false, 0);
    }

    /**
     * Must run after linearLayoutManager exists, so it is called only from the first successful
     * load.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page value the listener reports is sent straight through as the offset.
                if (loadMore) {
                    getMyRoutes(true, page);
                }
            }
        };
        recyclerViewMyRoutes.addOnScrollListener(scrollListener);
    }

    /**
     * Posts the user id, an order value of -1 and the offset. rc 100 carries route rows, rc 101
     * means none, and rc 500 shows a server error toast. isLoadMore chooses between appending to
     * the existing adapter and building the list for the first time.
     */
    public void getMyRoutes(Boolean isLoadMore, Integer offset) {
        try {
            JSONObject idUserJson = new JSONObject();
            idUserJson.put("idUser", idUserApp);
            idUserJson.put("order", -1);
            idUserJson.put("offset", offset);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiapp.example/v19/routes/getUserCreatedRoutes.php", idUserJson,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONArray dataArray = obj.getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject itemObject = dataArray.getJSONObject(i);
                                        String id = itemObject.getString("id");
                                        // Name and image arrive URL-encoded and are decoded as
                                        // UTF-8; a malformed sequence throws, which the catch
                                        // below handles.
                                        String name = URLDecoder.decode(itemObject.getString("name"), "UTF-8");
                                        String image = URLDecoder.decode(itemObject.getString("image"), "UTF-8");
                                        // Builds display text from the raw value, for example "45"
                                        // becomes "45 %".
                                        String percentVisit = itemObject.getString("percentage_visited") + " " + "%";
                                        String distance = itemObject.getString("distance");
                                        String numPois = itemObject.getString("num_items");
                                        boolean promoted = itemObject.getBoolean("promoted");
                                        String rating = itemObject.getString("avg_rating");

                                        // The two null arguments are left empty for this screen;
                                        // the rating is added afterwards with setRating.
                                        ProfileRoute route = new ProfileRoute(id, name, image, percentVisit, null,
                                                null, promoted, distance, numPois);
                                        route.setRating(rating);
                                        listRoutes.add(route);
                                        countList = listRoutes.size();
                                    }
                                    if (isLoadMore) {
                                        // A short page marks the end. Example: a page of 7 rows
                                        // with LIMIT 20 sets loadMore false and tells the adapter
                                        // it has reached the last page.
                                        if (dataArray.length() < LIMIT) {
                                            loadMore = false;
                                            adapter.lastLoadPagination(true);
                                        }
                                        adapter.setListRoutes(listRoutes);
                                        // The inserted range starts at the old size. Example: 20
                                        // existing rows plus 7 new gives size 27, so notification
                                        // covers positions 20 to 26.
                                        adapter.notifyItemRangeInserted(listRoutes.size() - dataArray.length(), dataArray.length());
                                    } else {
                                        // The first page builds the adapter around the same
                                        // listRoutes object, so later appends to that list are
                                        // what the adapter shows.
                                        adapter = new AddPoiToRouteAdapter(ctx, listRoutes, idPoi, thisActivity);
                                        linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                        recyclerViewMyRoutes.setLayoutManager(linearLayoutManager);
                                        recyclerViewMyRoutes.setAdapter(adapter);
                                        listenerScrollRecyclerView();
                                        // Shows the empty view only if the first page parsed no
                                        // rows.
                                        loadRoutes();
                                    }
                                    break;
                                case 101:
                                    // With no routes on the first load, the list is reset to
                                    // empty, the empty view is shown, and the adapter is either
                                    // created or handed the new empty list.
                                    if (!isLoadMore) {
                                        listRoutes = new ArrayList<>();
                                        loadRoutes();
                                        if (adapter == null) {
                                            adapter = new AddPoiToRouteAdapter(ctx, listRoutes, idPoi, thisActivity);
                                        } else {
                                            adapter.setListRoutes(listRoutes);
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        // An empty later page ends pagination the same way a short
                                        // page does.
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Runs after every rc value, including ones no case handles, so the
                            // overlay never stays up after a parsed response.
                            progressBar.setVisibility(View.GONE);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                        }
                    }, error -> {
                        // Network or HTTP failure: hides the overlay and shows the server error
                        // toast.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
            ) {
            };
            // The overlay and animation appear only on the first load; load-more requests run
            // without them.
            if (!isLoadMore) {
                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadRoutes() {
        // Reads only the list size, so it must run after the list has been filled or reset.
        if (listRoutes.size() == 0) {
            linearLayoutEmptyView.setVisibility(View.VISIBLE);
        } else {
            linearLayoutEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed entirely while modifyingRoute is true, with no message shown to the
        // user.
        if (!modifyingRoute) {
            super.onBackPressed();
        }
    }
}
