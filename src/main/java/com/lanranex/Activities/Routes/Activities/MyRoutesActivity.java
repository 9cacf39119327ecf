/*
 * Lists the routes the signed-in user created, paged from a server, and lets the user create,
 * reorder, open and delete them. getMyRoutes is the hub. onCreate, the order dialog, both result
 * launchers and deleteRoutes call it with updateList false to rebuild from offset 0, and the
 * endless scroll listener calls it with true to append a page. The shared state is listRoutes, the
 * selection lists, loadMore and the adapter; the adapter and scroll listener are built only by a
 * first response with rc 100 or 101. activityResult and imageRouteCreated record that routes
 * changed, and onBackPressed hands them back to the caller.
 */
package com.lanranex.Activities.Routes.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRoutesActivity extends AppCompatActivity {

    /**
     * Page size: a page returning fewer items than this is taken as the last one, and the same
     * value is given to the scroll listener.
     */
    private final Integer LIMIT = 20;
    /**
     * Cleared once a short page or an rc 101 page arrives while paging, which stops onLoadMore
     * from fetching; only the order dialog sets it back to true.
     */
    private boolean loadMore = true;

    private RecyclerView recyclerViewMyRoutes;
    private LinearLayout progressBar;
    private LinearLayout linearLayoutEmptyView;
    private LinearLayoutManager linearLayoutManager;
    private ListRoutesAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private Context ctx;
    private int idUserApp;
    /**
     * Size of listRoutes before a page is appended, used as the start index for
     * notifyItemRangeInserted.
     */
    private int countList = 0;
    /**
     * Returned to the caller in the result Intent; set from a create result or from the data field
     * of a successful delete response.
     */
    private String imageRouteCreated;

    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    /**
     * The selection lists are public and are recreated on every full reload (updateList false),
     * which drops any selection; deleteRoutes sends the string ids.
     */
    public ArrayList<ProfileRoute> listRoutesSelected = new ArrayList<>();
    public ArrayList<String> listRoutesSelectedStr = new ArrayList<>();

    // Selector options to order by
    private Integer selectedOrderBy = -1, selectedFilter = -1;
    /**
     * True once routes were created, deleted here or deleted from the opened route screen; decides
     * whether back returns RESULT_OK.
     */
    private boolean activityResult = false;

    /**
     * The first launcher serves route creation from both the FAB and the menu; the second is
     * handed to the adapter for opening a route.
     */
    private ActivityResultLauncher<Intent> activityResultModifyNumRoutes, activityResultOpenMyRoute;

    // Avoid spam clicks
    private long mLastClickTime = 0;
    /**
     * Minimum gap in milliseconds between accepted FAB taps.
     */
    private final Integer delayClick = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_routes);
        ctx = this;

        // idUser defaults to 0 when nothing is stored, and that 0 is then sent as the user id.
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", 0);
        idUserApp = sharedPreferences.getInt("idUser", 0);
        // Launchers are registered here because registerForActivityResult must be called before
        // the activity reaches STARTED.
        initActivityResultLauncher();

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textViewToolbar = findViewById(R.id.main_toolbar_title);
        // Elevation comes from a dp integer resource converted to pixels for this screen's
        // density.
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        textViewToolbar.setText(ctx.getResources().getString(R.string.my_routes));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        progressBar = findViewById(R.id.progressBar);

        // Lottie animations
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressLottie.playAnimation();

        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);

        recyclerViewMyRoutes = findViewById(R.id.recyclerViewMyRoutes);

        FloatingActionButton fabCreateRoute = findViewById(R.id.floatingButtonCreateRoute);
        fabCreateRoute.setOnClickListener(v -> {
            // we add a delay to avoid spam the user (double-click)
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }

            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, CreateRouteActivity.class);
            // Launched through the result launcher so that a RESULT_OK reloads the list from the
            // start.
            activityResultModifyNumRoutes.launch(intent);
            Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"create route my route button"}, "open");
        });

        // Initial load with offset 0 and updateList false, so the adapter is built in the
        // response.
        getMyRoutes(false, 0);
    }

    // Listener to do scroll infinite
    private void listenerScrollRecyclerView() {
        // The listener needs linearLayoutManager, so this runs only after a new layout manager has
        // been set on the RecyclerView.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page value from the listener is passed on as the request offset.
                if (loadMore) {
                    getMyRoutes(true, page);
                }
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerViewMyRoutes.clearOnScrollListeners();
        recyclerViewMyRoutes.addOnScrollListener(scrollListener);
    }

    // Function to organize app visibility, whether to show empty view or list of elements
    private void loadRoutes() {
        // Called only after full reloads, not after appended pages or in-place edits.
        if (listRoutes.size() == 0) {
            linearLayoutEmptyView.setVisibility(View.VISIBLE);
            recyclerViewMyRoutes.setVisibility(View.GONE);
        } else {
            linearLayoutEmptyView.setVisibility(View.GONE);
            recyclerViewMyRoutes.setVisibility(View.VISIBLE);
        }
    }

    // Override on back pressed to handle activity result
    @Override
    public void onBackPressed() {
        // With no changes, back behaves normally; otherwise the caller gets RESULT_OK plus
        // imageRouteCreated, which is null if it was never set.
        if (activityResult) {
            Intent data = new Intent();
            data.putExtra("imageRouteCreated", imageRouteCreated);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through the same result logic as back.
        onBackPressed();
        return true;
    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_routes, menu);
        return true;
    }

    // Handle option menu click items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submenu visibility depends on the selection: with nothing selected the first two items
        // show and the third is hidden, and with any selection it is the reverse.
        if (item.getItemId() == R.id.menu) {
            SubMenu submenu = item.getSubMenu();
            if (listRoutesSelected.isEmpty()) {
                submenu.getItem(0).setVisible(true);
                submenu.getItem(1).setVisible(true);
                submenu.getItem(2).setVisible(false);
            } else {
                submenu.getItem(0).setVisible(false);
                submenu.getItem(1).setVisible(false);
                submenu.getItem(2).setVisible(true);
            }
        }

        switch (item.getItemId()) {
            case R.id.createRoute:
                Intent intent = new Intent(ctx, CreateRouteActivity.class);
                activityResultModifyNumRoutes.launch(intent);
                Tools.logFirebaseEvent(ctx, new String[]{"to"}, new String[]{"create route my routes drop menu"}, "open");
                break;
            case R.id.orderBy:
                String[] items = {getString(R.string.alphabetically), getString(R.string.chronologically), getString(R.string.percentage_visited)};
                // One-element array because the lambda cannot reassign a local; it holds the
                // pending choice, so Cancel leaves selectedOrderBy untouched.
                int[] selected = {selectedOrderBy};

                // Open dialog to select order by
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(getString(R.string.order));
                // selectedOrderBy starts at -1, so no option is checked the first time; which is
                // the index into items, 0 to 2.
                dialog.setSingleChoiceItems(items, selectedOrderBy, (dialog1, which) -> selected[0] = which);

                dialog.setPositiveButton(getString(R.string.ok), (dialog1, which) -> {
                    selectedOrderBy = selected[0];
                    dialog1.dismiss();

                    // Refresh list of objects
                    progressBar.setVisibility(View.VISIBLE);
                    // Full reset before reloading: fresh list, scroll listener state, loadMore and
                    // the adapter's last-page flag, so paging restarts from offset 0 in the new
                    // order.
                    listRoutes = new ArrayList<>();
                    if (scrollListener != null) {
                        scrollListener.resetState();
                    }
                    loadMore = true;
                    if (adapter != null) {
                        adapter.lastLoadPagination(false);
                    }
                    getMyRoutes(false, 0);

                    // Send Firebase event with the selected order
                    switch (selectedOrderBy) {
                        case 0:
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order alphabetical my routes"}, "select_action");
                            break;
                        case 1:
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order recent my routes"}, "select_action");
                            break;
                        case 2:
                            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"order percentage my routes"}, "select_action");
                            break;
                    }
                });

                // Button for negative side
                dialog.setNegativeButton(getString(R.string.cancel), (dialog12, which) -> dialog12.dismiss());
                // show alert dialog
                dialog.show();
                break;
            case R.id.deleteSelected:
                // Launch dialog to confirm
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
                builder.setTitle(getString(R.string.delete)).setMessage(getString(R.string.delete_selected_question))
                        .setPositiveButton(getString(R.string.yes), (dialog1, id) -> {
                            // deleteRoutes sends the current listRoutesSelectedStr and reloads
                            // once a response is parsed.
                            deleteRoutes();
                            dialog1.cancel();
                        })
                        .setNegativeButton(getString(R.string.no), (dialog2, id) -> dialog2.cancel());
                // show alert dialog
                android.app.AlertDialog alert = builder.create();
                alert.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Init launcher to open other activities for result
    private void initActivityResultLauncher() {
        // Any RESULT_OK from create discards the loaded list and reloads from offset 0;
        // imageRouteCreated is overwritten only when the result carries an Intent.
        activityResultModifyNumRoutes = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        listRoutes = new ArrayList<>();
                        getMyRoutes(false, 0);
                        if (data != null) {
                            imageRouteCreated = data.getStringExtra("imageRouteCreated");
                        }
                        activityResult = true;
                    }
                });

        activityResultOpenMyRoute = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Non-OK results leave the list untouched.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        String idModifiedRoute = null;
                        String nameRoute = "", imageRoute = "";
                        int position = 0;
                        boolean deletedRoute = false;

                        // Get posted result
                        if (data != null) {
                            idModifiedRoute = data.getStringExtra("id");
                            deletedRoute = data.getBooleanExtra("deleted", false);
                            nameRoute = data.getStringExtra("name");
                            imageRoute = data.getStringExtra("image");
                        }

                        // Recognize number route to modify
                        for (int i = 0; i < listRoutes.size(); i++) {
                            if (listRoutes.get(i).getId().equals(idModifiedRoute)) {
                                // Delete or edit route
                                if (deletedRoute) {
                                    position = i;
                                } else {
                                    listRoutes.get(i).setName(nameRoute);
                                    listRoutes.get(i).setImage(imageRoute);
                                    // Edits update the matching row in place without refetching.
                                    adapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }

                        // If route deleted, we remove from list and notify to refresh
                        if (deletedRoute) {
                            // A deletion marks activityResult so that back reports the change to
                            // the caller.
                            activityResult = true;
                            listRoutes.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    // Get my routes
    // In case of pagination, pass true to updateList
    private void getMyRoutes(Boolean updateList, Integer offset) {
        try {
            JSONObject params = new JSONObject();
            params.put("idUser", idUserApp);
            params.put("order", selectedOrderBy);
            params.put("filter", selectedFilter);
            // offset is whatever the caller passes: 0 for full reloads, or the scroll listener's
            // page value for appends.
            params.put("offset", offset);

            VolleyMultipartRequest getUserCreatedRoutesRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.identify.example/v19/routes/getUserCreatedRoutes.php", params,
                    response -> {
                        try {// Read json response
                            JSONObject resultResponse = new JSONObject(new String(response.data));
                            int statusCode = resultResponse.getInt("rc");

                            // If updateList is false, we need to create a new list, otherwise not
                            if (!updateList) {
                                listRoutes = new ArrayList<>();
                                listRoutesSelectedStr = new ArrayList<>();
                                listRoutesSelected = new ArrayList<>();
                            }

                            switch (statusCode) {
                                case 100:
                                    // Get data routes
                                    JSONArray data = resultResponse.getJSONArray("data");
                                    countList = listRoutes.size();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject route = data.getJSONObject(i);
                                        String id = route.getString("id");
                                        // Name and image arrive URL-encoded and are decoded as
                                        // UTF-8; distance, percentage and item count stay strings,
                                        // with " %" appended to the percentage for display.
                                        String name = URLDecoder.decode(route.getString("name"), "UTF-8");
                                        String photoRoute = URLDecoder.decode(route.getString("image"), "UTF-8");
                                        String distance = route.getString("distance");
                                        String percentageVisited = route.getString("percentage_visited") + " %";
                                        String numItems = route.getString("num_items");
                                        boolean promoted = route.getBoolean("promoted");
                                        String rating = route.getString("avg_rating");

                                        ProfileRoute profileRoute = new ProfileRoute(id, name, photoRoute, percentageVisited, null,
                                                null, promoted, distance, numItems);
                                        profileRoute.setRating(rating);

                                        listRoutes.add(profileRoute);
                                    }
                                    // Update or create new list, depends on updateList value
                                    if (updateList) {
                                        // If fewer elements than the limit came back, we stop loading
                                        if (data.length() < LIMIT) {
                                            loadMore = false;
                                            adapter.lastLoadPagination(true);
                                        }
                                        adapter.setListRoutes(listRoutes);
                                        // Example: 20 rows already shown and 13 arrive, so 13 rows
                                        // are inserted starting at index 20.
                                        adapter.notifyItemRangeInserted(countList, listRoutes.size() - countList);
                                    } else {
                                        // A full reload builds a new adapter, layout manager and
                                        // scroll listener, so earlier scroll position and paging
                                        // state are dropped.
                                        adapter = new ListRoutesAdapter(ctx, listRoutes, true, activityResultOpenMyRoute, null);
                                        linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                        recyclerViewMyRoutes.setLayoutManager(linearLayoutManager);
                                        recyclerViewMyRoutes.setAdapter(adapter);

                                        listenerScrollRecyclerView();
                                        loadRoutes();
                                    }
                                    break;
                                case 101:
                                    // rc 101 on a full reload shows the empty view, building an
                                    // empty adapter if none exists yet; during paging it only ends
                                    // pagination.
                                    if (!updateList) {
                                        listRoutes = new ArrayList<>();
                                        if (adapter == null) {
                                            adapter = new ListRoutesAdapter(ctx, listRoutes, true, activityResultOpenMyRoute, null);
                                            linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                            recyclerViewMyRoutes.setLayoutManager(linearLayoutManager);
                                            recyclerViewMyRoutes.setAdapter(adapter);

                                            listenerScrollRecyclerView();
                                        } else {
                                            adapter.setListRoutes(listRoutes);
                                            adapter.notifyDataSetChanged();
                                        }
                                        loadRoutes();
                                    } else {
                                        loadMore = false;
                                        adapter.lastLoadPagination(true);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    });

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getUserCreatedRoutesRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Delete routes
    private void deleteRoutes() {
        try {
            JSONObject params = new JSONObject();
            // The selected string ids are sent as a JSON array under idRoutes.
            params.put("idRoutes", new JSONArray(listRoutesSelectedStr));

            VolleyMultipartRequest deleteRoutesRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.identify.example/v19/routes/deleteRoutes.php", params,
                    response -> {
                        try {// Read json response
                            JSONObject resultResponse = new JSONObject(new String(response.data));
                            int statusCode = resultResponse.getInt("rc");

                            switch (statusCode) {
                                case 100:
                                    activityResult = true;

                                    // On success the data field is kept in imageRouteCreated and
                                    // returned to the caller on back.
                                    imageRouteCreated = resultResponse.getString("data");

                                    Toast.makeText(ctx, getString(R.string.routes_deleted), Toast.LENGTH_SHORT).show();

                                    break;
                                case 101:
                                    Toast.makeText(ctx, getString(R.string.error_deleting_routes), Toast.LENGTH_SHORT).show();
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            // Reloads from offset 0 after any parsed rc, which also clears the
                            // selection lists.
                            getMyRoutes(false, 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Add the request to the RequestQueue.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(deleteRoutesRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
