/*
 * Lists the routes of one community in a vertical RecyclerView. onCreate reads the community id
 * from the intent, binds the views and calls getCommunityRoutes. That method posts the id to the
 * API and turns each returned JSON entry into a Route with a parsed average rating. It then
 * creates RoutesCommunitiesAdapter with both the list and the community id. Server error codes,
 * request failures and parse failures all end in the server_error toast.
 */
package com.lanranex.Activities.Communities.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Communities.Adapters.RoutesCommunitiesAdapter;
import com.lanranex.Fragments.Explore.Models.Route;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRoutesCommunityActivity extends AppCompatActivity {

    /**
     * Defaults to 0 when there are no extras or no such key; it is both sent to the API and handed
     * to the adapter.
     */
    private int idCommunity;
    /**
     * Assigned in onCreate before getCommunityRoutes runs, because the response lambdas read it.
     */
    private Context ctx;
    private RecyclerView recyclerViewRoute;
    /**
     * Gets one entry per returned route; the adapter holds this same list.
     */
    private ArrayList<Route> listRoutes    = new ArrayList<>();
    /**
     * Null until the first successful response.
     */
    private RoutesCommunitiesAdapter adapterRoutes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_routes_community);

        //Get the param
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idCommunity = extras.getInt("idCommunity");
        }

        this.ctx = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        recyclerViewRoute = findViewById(R.id.recyclerViewRoutes);

        Tools.createToolbar(this.ctx, this, toolbar, toolbarTitle, getString(R.string.routes_community), R.drawable.ic_back, false, true, false);

        // Runs after the views are found, since the reply handler writes into recyclerViewRoute.
        getCommunityRoutes();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the toolbar behaves like back; the item is still passed on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrieve the community routes info from the API
     *
     */
    public void getCommunityRoutes() {
        try {
            JSONObject jsonDataSend = new JSONObject();
            jsonDataSend.put("idCommunity", idCommunity);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(com.android.volley.Request.Method.POST, "https://api.community-app.example/v19/communities/getCommunityRoutes.php", jsonDataSend, response -> {
                try {
                    JSONObject jsonData = new JSONObject(new String(response.data));
                    // Codes other than 100 and 500 are ignored without a message, leaving an empty
                    // screen.
                    switch (jsonData.getInt("rc")) {
                        case 100:
                            //Request OK
                            JSONArray jsonArray = jsonData.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObjectRoute = jsonArray.getJSONObject(i);

                                String idRoute = jsonObjectRoute.getString("id");
                                // Route names are URL-decoded, e.g. "Ruta+del+R%C3%ADo" becomes
                                // "Ruta del Río".
                                String routeName = URLDecoder.decode(jsonObjectRoute.getString("name"), "UTF-8");
                                String routeImage = jsonObjectRoute.getString("image");
                                String distance = jsonObjectRoute.getString("distance");
                                String avgRating = jsonObjectRoute.getString("avg_rating");
                                // In Android's org.json, getString on a JSON null returns the text
                                // "null", so the isNull check keeps Float.parseFloat from
                                // receiving it. A null or empty rating becomes 0, while "4.5"
                                // becomes 4.5f.
                                float rating = avgRating.isEmpty() || jsonObjectRoute.isNull("avg_rating") ? 0f : Float.parseFloat(avgRating);
                                String numItems = jsonObjectRoute.getString("num_items");
                                String percentageVisited = jsonObjectRoute.getString("percentage_visited");

                                Route route = new Route(idRoute, routeName, routeImage, rating, "", "", numItems, distance);
                                listRoutes.add(route);
                            }

                            // Built only after the whole array is parsed, so a parse error part
                            // way through leaves the RecyclerView without an adapter even though
                            // some routes were already added.
                            this.adapterRoutes = new RoutesCommunitiesAdapter(
                                    this.ctx,
                                    this.listRoutes,
                                    this.idCommunity
                            );

                            // A single-column vertical list, unlike the two-column grid used for
                            // restaurants.
                            recyclerViewRoute.setLayoutManager(new LinearLayoutManager(this.ctx));
                            recyclerViewRoute.setAdapter(this.adapterRoutes);
                            break;
                        case 500:
                            //Error
                            Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    // Malformed JSON, missing keys or an unsupported charset lead here and get the
                    // same toast as a server error.
                    e.printStackTrace();
                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                // Called by Volley for network or HTTP failures.
                Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            // Adding to the shared queue starts the request asynchronously; getCommunityRoutes
            // itself returns immediately.
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            // Only building the request body can fail here; then no request is queued and no
            // message appears.
            e.printStackTrace();
        }
    }

}
