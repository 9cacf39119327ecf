/*
 * Shows a community's recommended activities in a vertical list filled by one POST request sent
 * from onCreate. The reply's data array is turned item by item into Activity objects appended to
 * listActivities, then a new ActivitiesAdapter over that list is attached to the RecyclerView.
 * Server error codes, network failures and parse or decode failures each show the same server
 * error toast.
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

import com.android.volley.Request;
import com.lanranex.BuildConfig;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.Fragments.Activities.Adapters.ActivitiesAdapter;
import com.lanranex.Fragments.Activities.Models.Activity;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivitiesActivity extends AppCompatActivity
{
    // Componentes GUI
    private RecyclerView recyclerViewActivities;

    // Adaptadores
    private ActivitiesAdapter adapterActivities;

    // Variables globales de la clase
    private Context ctx;
    /**
     * Stays 0 when the intent has no extras and is sent as the request's only field.
     */
    private int idCommunity;

    /**
     * Filled only by the response handler, which appends without clearing it first.
     */
    private ArrayList<Activity> listActivities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_activities);

        // Obtenemos los datos extra
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            idCommunity = extras.getInt("idCommunity");
        }

        // Inicializamos el CONTEXTO
        ctx = this;

        // Obtenemos componentes GUI
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mainToolbarTitle = findViewById(R.id.main_toolbar_title);
        recyclerViewActivities = findViewById(R.id.recyclerViewActivities);

        // Creamos el componente TOOLBAR
        Tools.createToolbar(ctx, this, toolbar, mainToolbarTitle, getString(R.string.community_recommended_activities), R.drawable.ic_back, false, true, false);

        // Obtenemos las actividades recomendadas de la comunidad a traves del WEB SERVICE
        getCommunityActivities();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's back icon arrives as android.R.id.home and is treated as a back press.
        if(id == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void getCommunityActivities()
    {
        try
        {
            // Declaramos el JSON
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idCommunity", idCommunity);

            // Direccion del servicio
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, BuildConfig.API_URL+BuildConfig.SERVER_VERSION+"communities/getCommunityActivities.php", jsonObject, response ->
            {
                // Declaramos el responseJson
                JSONObject responseJson;
                // Declaramos el data array
                JSONArray dataArray;

                // Declaramos el resonse code
                int rc;

                try
                {
                    // Obtenemos el responseJson
                    responseJson = new JSONObject(new String(response.data));

                    // Obtenemos el rc
                    rc = responseJson.getInt("rc");

                    // Only rc 100 and 500 are handled; any other value leaves the list empty with
                    // no message.
                    switch(rc)
                    {
                        case 100:
                            // Obtenemos el data
                            dataArray = responseJson.getJSONArray("data");

                            // Any missing or mistyped field throws and aborts the whole list, so
                            // no adapter is set and a server error message is shown.
                            for(int i=0; i<dataArray.length(); i++)
                            {
                                JSONObject objectActivityRecommended = dataArray.getJSONObject(i);

                                String productCode = objectActivityRecommended.getString("product_code");
                                // Title and community name arrive URL-encoded and are decoded as
                                // UTF-8, e.g. "Caf%C3%A9+tour" becomes "Café tour"; other strings
                                // are used as received.
                                String title = URLDecoder.decode(objectActivityRecommended.getString("title"), "UTF-8");
                                int totalReviews = objectActivityRecommended.getInt("total_reviews");
                                // The rating and prices come as doubles and are narrowed to float.
                                float averageRating = (float) objectActivityRecommended.getDouble("average_rating");
                                float price = (float) objectActivityRecommended.getDouble("price");
                                float priceDiscount = (float) objectActivityRecommended.getDouble("price_discount");
                                String currency = objectActivityRecommended.getString("currency");
                                String image = objectActivityRecommended.getString("image");
                                String location = objectActivityRecommended.getString("location");
                                String productUrl = objectActivityRecommended.getString("product_url");
                                boolean hasDiscount = objectActivityRecommended.getBoolean("has_discount");
                                boolean likelySellOut = objectActivityRecommended.getBoolean("likely_sell_out");
                                boolean recommended = objectActivityRecommended.getBoolean("recommended");
                                String communityName = URLDecoder.decode(objectActivityRecommended.getString("name_community"), "UTF-8");

                                // Argument order differs from read order: priceDiscount comes
                                // after productUrl, and the flags are passed as recommended,
                                // likelySellOut, hasDiscount.
                                Activity activity = new Activity(productCode, title, totalReviews, averageRating, price, currency, image, location, productUrl, priceDiscount, communityName, recommended, likelySellOut, hasDiscount);

                                listActivities.add(activity);
                            }

                            // Configuramos el adaptador
                            adapterActivities = new ActivitiesAdapter(ctx, listActivities);
                            adapterActivities.lastLoadPagination(true);

                            // Asociamos el recyclerView con su linearLayout y adaptador
                            recyclerViewActivities.setLayoutManager(new LinearLayoutManager(ctx));
                            // The layout manager and adapter are set only after the whole array
                            // parsed, so a partial list is never shown.
                            recyclerViewActivities.setAdapter(adapterActivities);
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
                catch(JSONException | UnsupportedEncodingException e)
                {
                    // Parse and decode failures are printed to the log and reported to the user.
                    e.printStackTrace();
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Ejecutamos al RequestQueeu
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(request);
        }
        catch(JSONException e)
        {
            // Only the request body building can fail here; network failures go to the error
            // listener above.
            e.printStackTrace();
        }
    }
}
