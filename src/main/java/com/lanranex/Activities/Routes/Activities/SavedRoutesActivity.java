/*
 * Lists the routes the user has saved, fetching them from the server in pages, in an order picked
 * from a menu dialog. getSavedRoutes posts the order and an offset. A fresh load (loadMore false)
 * builds a new adapter, layout manager and scroll listener, while a paged load appends to
 * listRoutes and notifies the existing adapter. The scroll listener asks for the next page while
 * the loadMore field is true. That field turns false once a page brings fewer than LIMIT routes or
 * returns code 101. Routes opened from the list report back through an activity result that
 * updates the percentage shown for that route.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Activities.Routes.Adapters.ListRoutesAdapter;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Profile.Models.ProfileRoute;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedRoutesActivity extends AppCompatActivity {

    private Context ctx;

    private LinearLayout progressBar;

    private LinearLayout linearLayoutEmptyView;

    private RecyclerView recyclerViewSavedRoutes;

    private LinearLayoutManager linearLayoutManager;

    private ListRoutesAdapter adapter;

    /**
     * Page size. It is given to the scroll listener and compared with each page's item count to
     * detect the last page.
     */
    private final Integer LIMIT = 20;

    /**
     * Cleared when the server signals the last page, and set back to true before a reorder reload.
     * getSavedRoutes has a parameter with the same name, so inside that method only this.loadMore
     * refers to this field.
     */
    private Boolean loadMore = true;

    /**
     * Size of listRoutes after the last append. It is used to find where a new page starts when
     * the adapter is notified.
     */
    private int countList = 0;

    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();

    /**
     * Sent to the server as "order". The value -1 leaves no dialog choice checked and is what the
     * first load sends. Values 0, 1 and 2 match the three dialog entries.
     */
    private Integer selectedOrderBy = -1;

    private ActivityResultLauncher<Intent> activityResultOpenSavedRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_routes);
        ctx = this;

        // Activity result when we open a saved route
        initActivityResultLauncher();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textviewTitle = findViewById(R.id.main_toolbar_title);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        textviewTitle.setText(ctx.getResources().getString(R.string.saved_routes));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Progress bar
        progressBar = findViewById(R.id.progressBar);
        LottieAnimationView lottieAnimationView = findViewById(R.id.progressLottie);
        progressBar.bringToFront();
        lottieAnimationView.playAnimation();

        // Views
        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);
        recyclerViewSavedRoutes = findViewById(R.id.recyclerViewSavedRoutes);

        // Get saved routes
        getSavedRoutes(selectedOrderBy, false, 0);
    }

    /**
     * clearOnScrollListeners drops the listener from any earlier fresh load. The result is one
     * listener, built with the current linearLayoutManager, so it must run after that manager is
     * assigned.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (loadMore) {
                    getSavedRoutes(selectedOrderBy, true, page);
                }
            }
        };
        recyclerViewSavedRoutes.clearOnScrollListeners();
        recyclerViewSavedRoutes.addOnScrollListener(scrollListener);
    }

    /**
     * Only toggles the empty view. Binding the adapter is done by the caller.
     */
    private void loadRoutes() {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_routes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Picking an entry changes selectedOrderBy at once and logs an analytics event.
        // previousOrderBy is captured so that Cancel can restore it, and only OK triggers a
        // reload.
        if (item.getItemId() == R.id.orderBy) {
            String[] orderBy = {getString(R.string.alphabetically), getString(R.string.chronologically), getString(R.string.percentage_visited)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Integer previousOrderBy = selectedOrderBy;
            builder.setTitle(getString(R.string.order));
            builder.setSingleChoiceItems(orderBy, selectedOrderBy, (dialogInterface, which) -> {
                selectedOrderBy = which;
                Bundle params = new Bundle();
                switch (selectedOrderBy) {
                    case 0:
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order alphabetical saved routes"}, "select_action");
                        break;
                    case 1:
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order recent saved routes"}, "select_action");
                        break;
                    case 2:
                        Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order percentage saved routes"}, "select_action");
                        break;
                }
            });
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                // OK starts over: it hides the list, swaps in a new empty list, re-enables paging
                // and requests offset 0 as a fresh load. The response then builds a new adapter
                // over the new list.
                recyclerViewSavedRoutes.setVisibility(View.GONE);
                listRoutes = new ArrayList<>();
                loadMore = true;
                progressBar.bringToFront();
                getSavedRoutes(selectedOrderBy, false, 0);
                dialog.dismiss();
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                selectedOrderBy = previousOrderBy;
                dialog.dismiss();
            });
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initActivityResultLauncher() {
        // Registered from onCreate, before the activity starts, as the result API requires. On
        // RESULT_OK it finds the row whose id equals the returned idRoute. If the returned
        // percentage is non-null and differs, for example "40 %" shown and "60 %" returned, it
        // updates that route and redraws only that row.
        activityResultOpenSavedRoute = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        for (int i = 0; i < listRoutes.size(); i++) {
                            if (data != null && Objects.equals(data.getStringExtra("idRoute"), listRoutes.get(i).getId())) {
                                if (data.getStringExtra("percentageVisited") != null && !listRoutes.get(i).getPercentageVisited().equals(data.getStringExtra("percentageVisited"))) {
                                    listRoutes.get(i).setPercentageVisited(data.getStringExtra("percentageVisited"));
                                    adapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The loadMore parameter tells a paged load from a fresh one, and offset is sent to the server
     * unchanged. The field of the same name is reached through this.loadMore.
     */
    private void getSavedRoutes(Integer selectedOrderBy, Boolean loadMore, Integer offset) {
        try {
            JSONObject paramsJSON = new JSONObject();
            paramsJSON.put("order", selectedOrderBy);
            paramsJSON.put("offset", offset);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.app-host.example/v19/routes/getUserSavedRoutes.php", paramsJSON, response -> {
                try {
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    switch (jsonObject.getInt("rc")) {
                        case 100:
                            // Each route needs every key read below. A missing key throws
                            // JSONException, which is only printed, and the overlay stays visible.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                String id = item.getString("id");
                                String nameRoute = URLDecoder.decode(item.getString("name"), "UTF-8");
                                String imageRoute = URLDecoder.decode(item.getString("image"), "UTF-8");
                                // The suffix turns a server value of 40 into "40 %", which is the
                                // form compared in the activity-result handler.
                                String percentageVisited = item.getString("percentage_visited") + " %";
                                String usernameOwner = URLDecoder.decode(item.getString("username_owner"), "UTF-8");
                                String distance = item.getString("distance");
                                String profilePicOwner = item.getString("profile_pic_owner");
                                String numItems = item.getString("num_items");
                                boolean promoted = item.getBoolean("promoted");
                                String avgRating = item.getString("avg_rating");

                                ProfileRoute model = new ProfileRoute(id, nameRoute, imageRoute, percentageVisited, usernameOwner, profilePicOwner, promoted, distance, numItems);
                                model.setRating(avgRating);
                                listRoutes.add(model);
                                countList = listRoutes.size();
                            }
                            if (loadMore) {
                                // With LIMIT 20, a page of 7 routes marks the end: paging stops
                                // and the adapter is told this was the last load. For a list now
                                // holding 27 routes, the insert is reported from position 20 with
                                // a count of 7.
                                if (jsonArray.length() < LIMIT) {
                                    this.loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                adapter.setListRoutes(listRoutes);
                                adapter.notifyItemRangeInserted(countList - jsonArray.length(), jsonArray.length());
                            } else {
                                // A fresh load replaces adapter, layout manager and scroll
                                // listener together, so paging restarts from the new list.
                                recyclerViewSavedRoutes.setVisibility(View.VISIBLE);
                                adapter = new ListRoutesAdapter(ctx, listRoutes, false, null, activityResultOpenSavedRoute);
                                linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                recyclerViewSavedRoutes.setLayoutManager(linearLayoutManager);
                                recyclerViewSavedRoutes.setAdapter(adapter);
                                listenerScrollRecyclerView();
                                loadRoutes();
                            }
                            break;
                        case 101:
                            // No routes: empty the list on a fresh load, stop paginating otherwise
                            if (!loadMore) {
                                listRoutes = new ArrayList<>();
                                // When the very first load returns no routes, no adapter exists
                                // yet, so one is built over the empty list. Later calls that use
                                // adapter then find an object. recyclerViewSavedRoutes is left as
                                // it is, so after a reorder that finds nothing only the empty view
                                // shows.
                                if (adapter == null) {
                                    adapter = new ListRoutesAdapter(ctx, listRoutes, false, null, activityResultOpenSavedRoute);
                                } else {
                                    adapter.setListRoutes(listRoutes);
                                    adapter.notifyDataSetChanged();
                                }
                                loadRoutes();
                            } else {
                                // Code 101 on a paged load means no further pages, so scrolling
                                // stops asking for more.
                                this.loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Hidden for every parsed response code. It stays visible on a JSON or
                    // decoding exception.
                    progressBar.setVisibility(View.GONE);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }, error -> {
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
            });
            // The overlay is shown only for fresh loads. Paged loads append below the existing
            // list without covering it.
            if (!loadMore) {
                progressBar.setVisibility(View.VISIBLE);
            }
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
