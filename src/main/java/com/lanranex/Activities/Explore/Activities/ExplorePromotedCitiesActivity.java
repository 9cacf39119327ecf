/*
 * Loads promoted cities, each with a nested list of promoted POIs, from a paginated POST request
 * that sends the caller's coordinates, a page offset and a sort order. The first page, from
 * onCreate or after a new order is picked, is requested with offset 0. Its response builds a new
 * adapter, layout manager and endless scroll listener. The listener then asks for later pages,
 * which are appended to the shared listCities and announced to the adapter. orderType, loadMore
 * and listCities are shared between the menu dialog, the scroll listener and the response handler.
 */
package com.lanranex.Activities.Explore.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.google.android.material.appbar.AppBarLayout;
import com.lanranex.Activities.Explore.Adapters.ExplorePromotedCitiesAdapter;
import com.lanranex.Activities.Explore.Models.PromotedCity;
import com.lanranex.Activities.Explore.Models.PromotedPoi;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExplorePromotedCitiesActivity extends AppCompatActivity {
    //region VARIABLES
    private Context ctx;
    /**
     * Filled from the "latitude" and "longitude" extras; a missing key reads as 0.0, and with no
     * extras at all both stay null.
     */
    private Double latitude;
    private Double longitude;
    /**
     * Page size: a later page shorter than this ends pagination. It is also handed to the scroll
     * listener.
     */
    private final Integer LIMIT = 20;
    /**
     * Index into the order dialog's choices, 0 for alphabetical and 1 for near you, sent unchanged
     * as orderType; the starting 1 preselects near you.
     */
    private int orderType = 1;
    /**
     * Set to false once a later page returns fewer than LIMIT cities. After that, scrolling sends
     * no more requests until a reload.
     */
    private Boolean loadMore = true;
    private int countList = 0;
    private ExplorePromotedCitiesAdapter adapterPromotedCities;
    /**
     * Grows as pages arrive. It is given to the adapter at creation and again through
     * setListCities after each later page, and a reorder replaces it with a new empty list.
     */
    private ArrayList<PromotedCity> listCities = new ArrayList<>();
    //endregion

    //region LAYOUT
    private LinearLayout progressBar;
    private TextView textViewTitleToolbar;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private RecyclerView recyclerViewPromotedCities;
    //endregion

    //region RECYCLER SCROLL VIEW
    private LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    //endregion

    //region ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_promoted_cities);

        ctx = this;

        //region SET EXTRA PROPERTIES
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            latitude = extras.getDouble("latitude");
            longitude = extras.getDouble("longitude");
        }
        //endregion

        //region SETTINGS TOOLBAR
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar.setText(getString(R.string.explore_promoted_cities_toolbar));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        //endregion

        //region START PROGRESS BAR ANIMATION
        progressBar = findViewById(R.id.progressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        progressBar.bringToFront();
        progressLottie.playAnimation();
        //endregion

        //region SET RECYCLER VIEW CITIES
        recyclerViewPromotedCities = findViewById(R.id.recyclerViewPromotedCities);
        // First page, offset 0; the adapter and the scroll listener exist only once this response
        // succeeds.
        getExplorePromotedCities(false, 0);
        //endregion
    }
    //endregion

    //region LISTENER SCROLL RECYCLER VIEW
    private void listenerScrollRecyclerView(){
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Once loadMore is false, no request goes out; otherwise the page value the
                // listener reports is sent unchanged as from.
                if(loadMore){
                    getExplorePromotedCities(true, page);
                }
            }
        };

        // Every successful first-page load calls this again. Clearing first stops an earlier
        // listener, tied to the replaced layout manager, from also requesting pages.
        recyclerViewPromotedCities.clearOnScrollListeners();
        recyclerViewPromotedCities.addOnScrollListener(scrollListener);
    }
    //endregion

    //region CREATE MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explore_promoted, menu);
        return true;
    }
    //endregion

    //region ON OPTIONS ITEM SELECTED
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.orderBy){
            String[] singleList = new String[]{
                    getString(R.string.alphabetically),
                    getString(R.string.near_you)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.order));
            // The tapped choice is kept pending and only becomes orderType on OK, so cancelling
            // the dialog leaves the order unchanged.
            final int[] pendingOrderType = {orderType};
            // which is the tapped choice's index, so it matches the orderType values directly.
            builder.setSingleChoiceItems(singleList, orderType, (dialog, which) -> pendingOrderType[0] = which);
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                orderType = pendingOrderType[0];
                // Hides the current rows, starts an empty list and re-enables paging, then reloads
                // from offset 0 with the new order; that first-page request shows the progress
                // overlay again.
                recyclerViewPromotedCities.setVisibility(View.GONE);
                listCities = new ArrayList<>();
                loadMore = true;
                progressBar.bringToFront();
                getExplorePromotedCities(false, 0);
                dialog.dismiss();
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region ON SUPPORT NAVIGATE UP
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    //endregion

    //region SET ADAPTER EXPLORE AND INIT RECYCLER VIEW
    private void setAdapterExploreAndInitRecyclerView(){
        // Runs for each first-page load, so a reload gets a fresh adapter and layout manager over
        // the current listCities.
        adapterPromotedCities = new ExplorePromotedCitiesAdapter(ctx, listCities);

        linearLayoutManager = new LinearLayoutManager(ctx);
        recyclerViewPromotedCities.setLayoutManager(linearLayoutManager);
        recyclerViewPromotedCities.setAdapter(adapterPromotedCities);
    }
    //endregion

    //region GET EXPLORE PROMOTED CITIES
    private void getExplorePromotedCities(boolean isLoadMore, int from){
        try {
            JSONObject urlParams = new JSONObject();
            urlParams.put("latitude", latitude);
            urlParams.put("longitude", longitude);
            urlParams.put("searchCountry", false);
            urlParams.put("idSearch", "");
            urlParams.put("from", from);
            urlParams.put("orderType", orderType);

            VolleyMultipartRequest request = new VolleyMultipartRequest(
                    Request.Method.POST,
                    "https://api.backend.example/v19/explore/getPromotedCities.php",
                    urlParams,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));

                            // Response code: 100 success, 500 server error
                            switch (jsonResponse.getInt("rc")){
                                case 100:
                                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                                    for(int i=0; i < jsonArray.length(); i++){
                                        JSONObject jsonObjectCity = jsonArray.getJSONObject(i);

                                        String id = jsonObjectCity.getString("id");
                                        String name = jsonObjectCity.getString("name");
                                        String count_items = jsonObjectCity.getString("count_items");

                                        //region LIST POI
                                        ArrayList<PromotedPoi> listPois = new ArrayList<>();
                                        // Every city must carry a pois array and every POI all
                                        // five string fields; a missing one throws JSONException
                                        // and ends parsing of the whole response.
                                        JSONArray jsonArrayPois = jsonObjectCity.getJSONArray("pois");

                                        for(int j=0; j < jsonArrayPois.length(); j++){
                                            JSONObject jsonObjectPoi = jsonArrayPois.getJSONObject(j);

                                            String id_poi = jsonObjectPoi.getString("id");
                                            String name_poi = jsonObjectPoi.getString("name");
                                            String image_poi = jsonObjectPoi.getString("image");
                                            String title_discount_poi = jsonObjectPoi.getString("title_discount");
                                            String discount_poi = jsonObjectPoi.getString("discount");

                                            PromotedPoi promotedPoi = new PromotedPoi(id_poi, name_poi, image_poi, title_discount_poi, discount_poi);
                                            listPois.add(promotedPoi);
                                        }
                                        //endregion

                                        PromotedCity promotedCity = new PromotedCity(id, name, count_items, listPois);
                                        listCities.add(promotedCity);

                                        countList = listCities.size();
                                    }

                                    if(isLoadMore){
                                        // Pagination ends only here, when a later page returns
                                        // fewer than LIMIT cities, e.g. 12 of 20.
                                        if(jsonArray.length() < LIMIT){
                                            loadMore = false;
                                            adapterPromotedCities.lastLoadPagination(true);
                                        }

                                        adapterPromotedCities.setListCities(listCities);
                                        // The range starts at the old size: with 20 rows shown and
                                        // 20 new cities, size becomes 40 and rows 20 to 39 are
                                        // announced.
                                        adapterPromotedCities.notifyItemRangeInserted(listCities.size() - jsonArray.length(), jsonArray.length());
                                    }else{
                                        // First page: the list held nothing before this response,
                                        // so a new adapter and scroll listener are set up instead
                                        // of announcing an insert.
                                        recyclerViewPromotedCities.setVisibility(View.VISIBLE);
                                        setAdapterExploreAndInitRecyclerView();
                                        listenerScrollRecyclerView();
                                    }

                                    break;

                                case 500: {
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }

                            // Hidden for every parsed rc value. It is also hidden when parsing
                            // throws or the request fails.
                            progressBar.setVisibility(View.GONE);
                        }catch (JSONException e){
                            // A malformed response hides the overlay and shows the same toast as a
                            // server error.
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        // A failed request for any page hides the overlay and shows the server
                        // error toast.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
            );

            // Only first-page loads show the progress overlay; later pages load behind the visible
            // list.
            if(!isLoadMore){
                progressBar.setVisibility(View.VISIBLE);
            }

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    //endregion
}
