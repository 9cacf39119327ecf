/*
 * Loads a paged list of explore items for one group or route and shows them in a vertical list.
 * onCreate reads the launch extras into fields, sets up the toolbar and progress overlay, then
 * asks for the first page. getExploreViewMoreItems posts a JSON body to an endpoint chosen from
 * designGroup and subGroup, and parses the reply through createArrayListRoute into the shared
 * listItems. The first successful reply builds the adapter and the scroll listener. That listener
 * then asks for later pages while loadMore is true, and each later page is appended and announced
 * to the same adapter.
 */
package com.lanranex.Activities.Explore.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomListeners.EndlessRecyclerViewScrollListener;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Explore.Adapters.SubItemExploreAdapter;
import com.lanranex.Fragments.Explore.Models.SubItemPois;
import com.lanranex.Fragments.Explore.Models.SubItemRoutes;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExploreViewMoreActivity extends AppCompatActivity {

    /**
     * The activity itself, used for toasts, resources, the adapter and the request queue.
     */
    private Context ctx;

    private String title;
    private String itemType, mainGroup;
    /**
     * Parsed from a string extra with no null check, so a launching intent must supply a numeric
     * infoType whenever it passes extras.
     */
    private int infoType;
    /**
     * Both stay 0 when their extras are absent, and together they pick which endpoint
     * getExploreViewMoreItems calls.
     */
    private int subGroup, designGroup;
    private String idRelated;
    private String infoExtraType;

    //ExploreViewMore
    private final Integer LIMIT = 20;
    /**
     * Sent unchanged as orderType with every request; nothing in this class changes it.
     */
    private int orderType = -1;
    /**
     * Turned false once a later page returns fewer than LIMIT items, which stops the scroll
     * listener from fetching again.
     */
    private Boolean loadMore = true;
    private Double latitude, longitude;
    /**
     * Mirrors listItems.size() after each successful page.
     */
    private int countList = 0;
    private ArrayList listSubItems;
    /**
     * Accumulates every page in order, and this same list instance is handed to the adapter.
     */
    private ArrayList listItems = new ArrayList();
    /**
     * Sent with every page request; getInt yields 0 when the extra is missing.
     */
    private int seedRandomOrder;

    //Toolbar
    private Toolbar toolbar;
    private TextView textViewTitleToolbar;

    //Main view
    private LinearLayout progressBar;
    private RecyclerView recyclerViewItems;
    private GridLayoutManager gridLayoutManager;
    private SubItemExploreAdapter adapterItems;
    private EndlessRecyclerViewScrollListener scrollListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findViewById below, which look up views in this layout.
        setContentView(R.layout.activity_explore_view_more);

        ctx = this;

        //Main variables
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // Without extras every field keeps its default, such as a null title and 0 for the groups.
        if (b != null) {
            title = b.getString("title");
            itemType = b.getString("itemType");
            infoType = Integer.parseInt(b.getString("infoType"));
            mainGroup = b.getString("mainGroup");
            idRelated = b.getString("idRelated");
            String subGroupStr = b.getString("subgroup");
            // The literal string "null" is screened out as well as a real null, leaving subGroup
            // at 0.
            if(subGroupStr != null && !subGroupStr.equals("null")){
                subGroup = Integer.parseInt(subGroupStr);
            }
            String designGroupStr = b.getString("designGroup");
            if(designGroupStr != null){
                designGroup = Integer.parseInt(designGroupStr);
            }

            infoExtraType = b.getString("infoExtraType");
            seedRandomOrder = b.getInt("seedRandomOrder");
            // Unchecked cast of whatever list was put in the extras.
            listSubItems = (ArrayList<Object>) b.get("listSubItems");

            // getDouble gives 0.0 for a missing key.
            latitude = b.getDouble("latitude");
            longitude = b.getDouble("longitude");
        }

        //Toolbar
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar.setText(title);
        // The right padding comes from an integer resource in dp, converted to pixels for
        // setPadding.
        textViewTitleToolbar.setPadding(0, 0, (int)Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar),ctx), 0);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Set after the action bar is installed so this icon replaces the default up arrow.
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar),ctx));

        //Main view
        progressBar = findViewById(R.id.progressBar);
        LottieAnimationView progressLottie = findViewById(R.id.progressLottie);
        // Keeps the loading overlay drawn above the RecyclerView while the first page loads.
        progressBar.bringToFront();
        progressLottie.playAnimation();
        recyclerViewItems = findViewById(R.id.recyclerViewItems);

        // First page from offset 0; because loadingMore is false, the success path builds the
        // adapter.
        getExploreViewMoreItems(false, 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back button.
        onBackPressed();
        return true;
    }

    /**
     * Only the first page builds the adapter. Later pages are added to its list.
     * scheduleLayoutAnimation replays the item entry animation once the list is set.
     */
    private void setAdapterExploreAndInitRecyclerView() {
        adapterItems = new SubItemExploreAdapter(ctx, listItems, designGroup, infoType, null);
        adapterItems.setViewMoreList(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ctx);
        recyclerViewItems.setLayoutManager(linearLayoutManager);
        recyclerViewItems.setAdapter(adapterItems);
        recyclerViewItems.scheduleLayoutAnimation();

        // Near the end of the list the next page is asked for, from the offset the listener gives.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager, LIMIT) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Once a short page has set loadMore to false, further scroll triggers do nothing.
                if (loadMore) {
                    getExploreViewMoreItems(true, page);
                }
            }
        };
        recyclerViewItems.addOnScrollListener(scrollListener);
    }

    /**
     * With loadingMore false this fetches the first page and shows the overlay; with true it
     * appends a page starting at from.
     */
    private void getExploreViewMoreItems(boolean loadingMore, int from) {
        try {

            // An endpoint path is appended below; if no case matches, the request goes to this
            // base address alone.
            String url = "https://api.service.example/v19/";
            //Request body
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("type", infoType);
            jsonBody.put("parentGroup", mainGroup);
            jsonBody.put("idParent", idRelated);
            jsonBody.put("latitude", latitude);
            jsonBody.put("longitude", longitude);
            switch (designGroup){
                case Constants.EXPLORE_SUBITEMS_GROUP:
                    switch (subGroup){
                        case Constants.EXPLORE_GROUP_COUNTRY_TYPE: //Country
                            url += "explore/getExploreCountryItems.php";
                            break;
                        case Constants.EXPLORE_GROUP_CITY_TYPE: //City
                            url += "explore/getExploreCityItems.php";
                            // Only the city endpoint receives infoExtraType.
                            jsonBody.put("infoExtraType", infoExtraType);
                            break;
                        case Constants.EXPLORE_GROUP_CATEGORY_TYPE: //Category
                            url += "explore/getExploreCategoryItems.php";
                            break;
                    }
                    break;
                case Constants.EXPLORE_SUBITEMS_ROUTE: //Route
                    url += "explore/getExploreRouteItems.php";
                    break;
            }
            jsonBody.put("from", from);
            jsonBody.put("seedRandomOrder", seedRandomOrder);
            jsonBody.put("orderType", orderType);

            // The success callback gets the raw response bytes; the error callback covers
            // transport failures.
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, jsonBody,
                    response -> {
                        try {
                            // The body is decoded with the platform default charset before JSON
                            // parsing.
                            JSONObject obj = new JSONObject(new String(response.data));
                            //Switch result code
                            switch (obj.getInt("rc")) {
                                //Success
                                case 100:
                                    JSONArray resultItems = obj.getJSONArray("data");

                                    // Every endpoint's items are parsed as routes. A missing key
                                    // throws before addAll, so a bad page leaves listItems
                                    // unchanged.
                                    listItems.addAll(createArrayListRoute(resultItems));
                                    countList = listItems.size();

                                    if (loadingMore) {
                                        // Example: after a first page of 20, a page of 12 is
                                        // shorter than LIMIT, so pagination ends and the adapter
                                        // is told this was the last page.
                                        if (resultItems.length() < LIMIT) {
                                            loadMore = false;
                                            adapterItems.lastLoadPagination(true);
                                        }
                                        adapterItems.setListSubItems(listItems);
                                        // Using the example above, the insert starts at 32 - 12 =
                                        // 20 and covers 12 rows.
                                        adapterItems.notifyItemRangeInserted(listItems.size() - resultItems.length(), resultItems.length());
                                    } else {
                                        // The first page reveals the list and builds the adapter,
                                        // which creates the scroll listener that drives later
                                        // pages.
                                        recyclerViewItems.setVisibility(View.VISIBLE);
                                        setAdapterExploreAndInitRecyclerView();
                                    }
                                    break;
                                // Any other rc leaves the list as it is and shows no message.
                                case 500: //Server error
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }

                            // The overlay is hidden for every rc value, not only for success.
                            progressBar.setVisibility(View.GONE);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    }, error -> {

                //No internet connection or null
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            // Only the first load covers the screen; later pages load behind the visible list.
            if (!loadingMore) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The request joins the app-wide queue held by the ApiRequestQueue singleton.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(multipartRequest);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds SubItemPois objects from id, a UTF-8 URL-decoded name, image and name_icon_map,
     * throwing on the first item that lacks any of these keys.
     */
    private ArrayList<SubItemPois> createArrayListPoisGroup(JSONArray resultItems)
            throws JSONException, UnsupportedEncodingException {


        ArrayList<SubItemPois> list = new ArrayList<SubItemPois>();

        for (int i = 0; i < resultItems.length(); i++) {
            JSONObject obj = resultItems.getJSONObject(i);

            String id = obj.getString("id");
            // URL decoding turns '+' into a space and %XX sequences into UTF-8 characters.
            String name = URLDecoder.decode(obj.getString("name"), "UTF-8");
            String image = obj.getString("image");
            String nameIconMap = obj.getString("name_icon_map");

            SubItemPois subPoi = new SubItemPois(id, name, image, nameIconMap);

            list.add(subPoi);
        }

        return list;
    }

    /**
     * Builds one SubItemRoutes per JSON item, in array order; an empty array gives an empty list.
     */
    private ArrayList<SubItemRoutes> createArrayListRoute(JSONArray resultItems) throws JSONException, UnsupportedEncodingException {

        ArrayList<SubItemRoutes> list = new ArrayList<>();

        for (int i = 0; i < resultItems.length(); i++) {
            JSONObject obj = resultItems.getJSONObject(i);

            String id = obj.getString("id");
            String name = URLDecoder.decode(obj.getString("name"), "UTF-8");
            String image = obj.getString("image");
            String routeDist = obj.getString("distance_route");
            // The rating arrives as a string and is parsed, for example "4.5" becomes 4.5f.
            float rating = Float.parseFloat(obj.getString("avg_rating"));
            String numItems = obj.getString("num_items");
            // Only name and username are URL-decoded; image and profile_pic are used as received.
            String authorName = URLDecoder.decode(obj.getString("username"), "UTF-8");
            String authorImage = obj.getString("profile_pic");

            SubItemRoutes route = new SubItemRoutes(id, name, image, rating, authorName, authorImage, numItems, routeDist);

            list.add(route);
        }

        return list;
    }
}
