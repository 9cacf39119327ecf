/*
 * Fetches the promoted points of interest of one city with a single POST and shows them in a
 * three-column grid. The city's id and name come from the intent extras. onCreate puts the city
 * name in the toolbar and starts the request. The request sends only idCity, and the response
 * handler adds every returned POI to listPois before creating the adapter and layout manager in
 * one step. Errors show a toast, except a malformed response, which is only printed.
 */
package com.lanranex.Activities.Explore.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Explore.Adapters.ExplorePromotedPoisAdapter;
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

public class ExplorePromotedPoisActivity extends AppCompatActivity {
    //region VARIABLES
    private Context ctx;
    /**
     * Sent to the server as idCity; null when there are no extras or the key is absent.
     */
    private String idCity;
    private String nameCity;
    private final Integer LIMIT = 20;
    private ExplorePromotedPoisAdapter adapterPromotedPois;
    private ArrayList<PromotedPoi> listPois = new ArrayList<>();
    //endregion

    //region LAYOUT
    private TextView textViewTitleToolbar;
    private Toolbar toolbar;
    private RecyclerView recyclerViewPois;
    //endregion

    //region RECYCLER SCROLL VIEW
    private GridLayoutManager gridLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    //endregion

    //region ON CREATE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_promoted_pois);

        ctx = this;

        //region SET EXTRA PROPERTIES
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            this.idCity = extras.getString("idCity");
            this.nameCity = extras.getString("nameCity");
        }
        //endregion

        //region SETTINGS TOOLBAR
        textViewTitleToolbar = findViewById(R.id.main_toolbar_title);
        toolbar = findViewById(R.id.toolbar);
        textViewTitleToolbar.setText(nameCity);
        // Adds right-side padding of spacing_item_toolbar dp, converted to pixels, to the title.
        textViewTitleToolbar.setPadding(0, 0,(int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));
        //endregion

        //region SET RECYCLER VIEW POIS
        recyclerViewPois = findViewById(R.id.recyclerViewPois);

        // The grid is set up only after a successful response, so until then the list has no
        // adapter and shows nothing.
        getExplorePromotedCityPois();
        //endregion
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
        adapterPromotedPois = new ExplorePromotedPoisAdapter(ctx, listPois);

        // Three POIs per row.
        gridLayoutManager = new GridLayoutManager(ctx, 3);
        recyclerViewPois.setLayoutManager(gridLayoutManager);
        recyclerViewPois.setAdapter(adapterPromotedPois);
    }
    //endregion

    //region GET EXPLORE PROMOTED CITY POIS
    private void getExplorePromotedCityPois(){
        try {
            JSONObject urlParams = new JSONObject();
            urlParams.put("idCity", idCity);

            VolleyMultipartRequest request = new VolleyMultipartRequest(
                    Request.Method.POST,
                    "https://api.backend.example/v19/explore/getPromotedCityPois.php",
                    urlParams,
                    response -> {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response.data));

                            // Response code: 100 success, 500 server error
                            switch (jsonResponse.getInt("rc")){
                                case 100:
                                    JSONArray jsonArray = jsonResponse.getJSONArray("data");

                                    for(int i=0; i < jsonArray.length(); i++){
                                        JSONObject jsonObjectPoi = jsonArray.getJSONObject(i);

                                        // Each POI must carry all five string fields; a missing
                                        // one throws JSONException, which drops the whole response
                                        // with only a stack trace and no toast.
                                        String id = jsonObjectPoi.getString("id");
                                        String name = jsonObjectPoi.getString("name");
                                        String image = jsonObjectPoi.getString("image");
                                        String title_discount = jsonObjectPoi.getString("title_discount");
                                        String discount = jsonObjectPoi.getString("discount");

                                        PromotedPoi promotedPoi = new PromotedPoi(id, name, image, title_discount, discount);
                                        listPois.add(promotedPoi);
                                    }

                                    // Built after the loop, so the adapter sees the complete list
                                    // in its first layout.
                                    setAdapterExploreAndInitRecyclerView();

                                    break;

                                // A 500 leaves the grid without an adapter and only shows the
                                // error toast; any other rc value does nothing.
                                case 500: {
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            );

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    //endregion
}
