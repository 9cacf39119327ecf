/*
 * Shows the signed-in user's created routes in a paged list so that the items passed in under the
 * "items" extra can be added to one of them or to a new route. onCreate reads the user id and the
 * items, sets up the toolbar and the create-route button, then calls getUserRoutes for the first
 * page. The first successful response builds the adapter, layout manager and scroll listener.
 * Later pages come through that listener and append to listRoutes, the same list object the
 * adapter draws from. When the create screen reports RESULT_OK, this activity finishes as well.
 */
package com.lanranex.Activities.Gallery.Activities;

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

public class AddPoisToRoute extends AppCompatActivity {

    /**
     * Page size: a page with fewer rows than this is taken as the last one. It is also passed to
     * the scroll listener.
     */
    private final Integer LIMIT = 20;
    private LottieAnimationView progressLottie;
    private ArrayList<ProfileRoute> listRoutes = new ArrayList<>();
    private Context ctx;
    private RecyclerView recyclerViewRoutes;
    private CustomAdapterMyRoutes adapter;
    private LinearLayout progressBar;
    /**
     * Time of the last accepted tap on the create button; taps within delayClick (1000 ms) of it
     * are ignored, so a double tap cannot launch the create screen twice.
     */
    private long mLastClickTime = 0;
    private final Integer delayClick = 1000;
    /**
     * Cleared once a page returns fewer than LIMIT rows, or the server answers 101 while paging;
     * after that onLoadMore sends no more requests.
     */
    private Boolean loadMore = true;
    private LinearLayoutManager linearLayoutManager;
    private LinearLayout linearLayoutEmptyView;
    private int countList = 0;
    private int idUserApp;
    /**
     * Ids of the items to add, taken from the "items" extra; stays null when the intent has no
     * extras. Handed to both the create screen and the adapter.
     */
    private ArrayList<String> listItems;
    private ActivityResultLauncher<Intent> activityResultCreateRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pois_to_route);

        ctx = this;

        SharedPreferences preferences = ctx.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Falls back to 0 when no id was stored under "idUser".
        idUserApp = preferences.getInt("idUser", 0);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            listItems = (ArrayList<String>) b.get("items");
        }

        progressBar = findViewById(R.id.progressBar);
        progressLottie = findViewById(R.id.progressLottie);
        // Keeps the loading overlay drawn above its siblings, the list and the empty view.
        progressBar.bringToFront();

        linearLayoutEmptyView = findViewById(R.id.linearLayoutEmptyView);

        recyclerViewRoutes = findViewById(R.id.recyclerViewMyRoutes);

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView mTitle = findViewById(R.id.main_toolbar_title);

        String string = ctx.getResources().getString(R.string.my_routes);
        mTitle.setText(string);
        // The right padding comes from a dp resource converted to pixels, so the title keeps the
        // same spacing across screen densities.
        mTitle.setPadding(0, 0,
                (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));


        // Registered during onCreate because AndroidX requires launchers to be registered before
        // the activity is started. A RESULT_OK from the create screen closes this screen too.
        activityResultCreateRoute = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        finish();
                    }
                });

        FloatingActionButton floatingButtonCreateRoute = findViewById(R.id.floatingButtonCreateRoute);
        floatingButtonCreateRoute.setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < delayClick) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent(ctx, CreateRouteActivity.class);
            // The same items reach the create screen under a different key, "poisCreate".
            intent.putExtra("poisCreate", listItems);
            activityResultCreateRoute.launch(intent);
        });

        // First page: offset 0 and paginate false, which shows the overlay and later builds the
        // adapter.
        getUserRoutes(false, 0);

    }

    /**
     * Attached only after the first page succeeds, because it needs linearLayoutManager and its
     * callback reaches the adapter; both are created in that branch.
     */
    private void listenerScrollRecyclerView() {
        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (loadMore) {
                    // The listener's page value is sent as the request's offset field.
                    getUserRoutes(true, page);
                }
            }
        };
        recyclerViewRoutes.addOnScrollListener(endlessRecyclerViewScrollListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Posts idUser and offset, then reads the reply code rc: 100 carries rows in data, 101 means
     * no rows and 500 is a server error. paginate chooses between appending to the existing
     * adapter and building the list for the first time.
     */
    public void getUserRoutes(final Boolean paginate, Integer offset) {

        try {
            final JSONObject jsonBody = new JSONObject();

            jsonBody.put("idUser", idUserApp);
            jsonBody.put("offset", offset);

            VolleyMultipartRequest postRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.poi-routes.example/v19/routes/getUserCreatedRoutes.php",
                    jsonBody, response -> {
                try {
                    String resultResponse = new String(response.data);
                    JSONObject result = new JSONObject(resultResponse);

                    int rc = result.getInt("rc");
                    switch (rc) {
                        case 100:
                            JSONArray jsonArray = result.getJSONArray("data");

                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject resultado = jsonArray.getJSONObject(index);

                                String idRoute = resultado.getString("id");
                                // Name and image arrive URL-encoded and are decoded as UTF-8, so
                                // for example "Old%20Town" becomes "Old Town".
                                String nombreRoute = URLDecoder.decode(resultado.getString("name"), "UTF-8");
                                String imagenRoute = URLDecoder.decode(resultado.getString("image"), "UTF-8");
                                // The percentage is kept as display text, e.g. "40" becomes "40
                                // %".
                                String porcRoute = resultado.getString("percentage_visited") + " %";
                                String distanceRoute = resultado.getString("distance");
                                String numItemsRoute = resultado.getString("num_items");
                                boolean promoted = resultado.getBoolean("promoted");
                                String ratingRoute = resultado.getString("avg_rating");

                                // Rating has no constructor argument, so it is set on the object
                                // afterwards.
                                ProfileRoute obj = new ProfileRoute(idRoute, nombreRoute, imagenRoute, porcRoute, null, null, promoted, distanceRoute, numItemsRoute);
                                obj.setRating(ratingRoute);
                                listRoutes.add(obj);

                                countList = listRoutes.size();
                            }
                            if (paginate) {
                                // A short page marks the end: e.g. 7 rows with LIMIT 20 stop
                                // further loads and tell the adapter it has the last page, which
                                // drops its footer.
                                if (jsonArray.length() < LIMIT) {
                                    loadMore = false;
                                    adapter.lastLoadPagination(true);
                                }
                                adapter.setListRoutes(listRoutes);
                                // New rows sit at the end: with 20 routes before and 20 received,
                                // size is 40, so the range starts at 40 - 20 = 20 with count 20.
                                adapter.notifyItemRangeInserted(listRoutes.size() - jsonArray.length(), jsonArray.length());
                            } else {
                                // The adapter receives listRoutes itself, so rows this activity
                                // appends later are visible to it.
                                adapter = new CustomAdapterMyRoutes(ctx, listRoutes,listItems);
                                linearLayoutManager = new LinearLayoutManager(getBaseContext());
                                recyclerViewRoutes.setLayoutManager(linearLayoutManager);
                                recyclerViewRoutes.setAdapter(adapter);
                                listenerScrollRecyclerView();
                                loadRoutes();
                            }
                            break;
                        case 101:
                            if (!paginate) {
                                // A fresh empty list replaces the old one, and loadRoutes then
                                // shows the empty view.
                                listRoutes = new ArrayList<>();
                                loadRoutes();
                                if (adapter == null) {
                                    adapter = new CustomAdapterMyRoutes(ctx, listRoutes, listItems);
                                } else {
                                    adapter.setListRoutes(listRoutes);
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // No more rows while paging: stop further loads and hide the
                                // footer.
                                loadMore = false;
                                adapter.lastLoadPagination(true);
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Reached for every rc value. A parse exception or a network error hides the
                    // overlay in its own handler.
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }) {
            };

            // Only the first load uses the full-screen overlay; later pages rely on the adapter's
            // footer row.
            if (!paginate) {
                progressBar.setVisibility(View.VISIBLE);
                progressLottie.playAnimation();
            }

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(postRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the empty-state layout when listRoutes has no entries and hides it otherwise.
     */
    private void loadRoutes() {
        if (listRoutes.size() == 0) {
            linearLayoutEmptyView.setVisibility(View.VISIBLE);
        } else {
            linearLayoutEmptyView.setVisibility(View.GONE);
        }
    }

}
