/*
 * Shows a community's recommended restaurants in a two-column grid. onCreate reads the community
 * id from the launching intent, sets up the toolbar and then calls getCommunityRestaurants. That
 * method posts the id to the API and, once a successful reply arrives, fills listRestaurants. Only
 * then does it attach the layout manager, spacing and adapter to the RecyclerView. Request
 * failures, a server error code and unparsable replies all show the server_error toast instead.
 */
package com.lanranex.Activities.Communities.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanranex.Activities.Communities.Adapters.RestaurantsAdapter;
import com.lanranex.Activities.Communities.Models.Restaurant;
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

public class ListRestaurantsCommunityActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before the request is made, because the response and error
     * lambdas use it for toasts, the adapter and the dp conversion.
     */
    private Context ctx;
    /**
     * Stays 0 when the activity has no extras, and Bundle.getInt also returns 0 when the key is
     * absent, so the request then asks for community 0.
     */
    private int idCommunity;
    private RecyclerView recyclerViewRestaurants;
    /**
     * Filled only by the success branch of the response; the adapter receives this same list
     * instance.
     */
    private ArrayList<Restaurant> listRestaurants = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_restaurants_community);

        this.ctx = this;

        //Get the param
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idCommunity = extras.getInt("idCommunity");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        recyclerViewRestaurants = findViewById(R.id.recyclerViewRestaurants);

        Tools.createToolbar(this.ctx, this, toolbar, toolbarTitle, getString(R.string.community_recommended_restaurants), R.drawable.ic_back, false, true, false);

        // Called last so the RecyclerView field is already bound when the asynchronous reply
        // arrives.
        getCommunityRestaurants();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back icon arrives as android.R.id.home and is handled like the system back
        // button; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Retrieve the community restaurants info from the API
     *
     */
    public void getCommunityRestaurants() {
        try {
            JSONObject jsonDataSend = new JSONObject();
            // The body carries only the community id, e.g. {"idCommunity":7}.
            jsonDataSend.put("idCommunity", idCommunity);

            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(com.android.volley.Request.Method.POST, "https://api.community-app.example/v19/communities/getCommunityRestaurants.php", jsonDataSend, response -> {
                try {
                    JSONObject jsonData = new JSONObject(new String(response.data));
                    // Only rc 100 and 500 are acted on; any other code leaves the list empty and
                    // shows no message.
                    switch (jsonData.getInt("rc")) {
                        case 100:
                            //Request OK
                            JSONArray jsonArray = jsonData.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String idRestaurant = jsonObject.getString("id");
                                // Names arrive URL-encoded, so for example "Caf%C3%A9+Sol" decodes
                                // to "Café Sol"; the other fields are used as received.
                                String name = URLDecoder.decode(jsonObject.getString("name"), "UTF-8");
                                String image = jsonObject.getString("image");
                                String url = jsonObject.getString("url");

                                Restaurant restaurant = new Restaurant(idRestaurant, name, image, url, 0, 0);
                                this.listRestaurants.add(restaurant);
                            }

                            // The adapter and layout manager are attached only here, so until a
                            // successful reply the RecyclerView has nothing to display.
                            RestaurantsAdapter restaurantsAdapter = new RestaurantsAdapter(this.ctx, this.listRestaurants, false);
                            recyclerViewRestaurants.setLayoutManager(new GridLayoutManager(this.ctx, 2));
                            // The 12 dp gap is converted to pixels for the current screen density
                            // before it is handed to the decoration.
                            recyclerViewRestaurants.addItemDecoration(new Tools.SpaceItemDecoration((int) Tools.convertDpToPixel(12, this.ctx), false));
                            recyclerViewRestaurants.setAdapter(restaurantsAdapter);
                            break;
                        case 500:
                            //Error
                            Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException | UnsupportedEncodingException e) {
                    // A malformed reply or a missing key lands here and gets the same toast as a
                    // server-reported error.
                    e.printStackTrace();
                    Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

            }, error -> {
                // Network or HTTP failures reported by Volley end here.
                Toast.makeText(this.ctx, this.ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            // Enqueueing starts the request; the method returns right away, and the lambdas above
            // run when the reply arrives.
            ApiRequestQueue.getInstance(this.ctx).addToRequestQueue(multipartRequest);
        } catch (JSONException e) {
            // Only JSONObject.put can throw here; in that case nothing is sent and no message is
            // shown.
            e.printStackTrace();
        }
    }

}
