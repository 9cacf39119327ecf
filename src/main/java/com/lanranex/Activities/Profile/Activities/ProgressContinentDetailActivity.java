/*
 * Shows per-country progress entries for one continent in a list. onCreate reads idUser,
 * idContinent and nameContinent from the intent extras, puts the continent name in the custom
 * toolbar title, then calls getUserProgressContinent. That method POSTs both ids through the
 * shared request queue. When the response's rc is 100, each element of its data array becomes a
 * ProgressContinents item, and a ProgressContinentAdapter is attached to the RecyclerView; rc 500
 * or a network error shows a server-error toast. The list and the adapter are filled only inside
 * that response callback, so the RecyclerView has no adapter until the response arrives.
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Profile.Adapters.ProgressContinentAdapter;
import com.lanranex.Activities.Profile.Models.ProgressContinents;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressContinentDetailActivity extends AppCompatActivity {

    /**
     * Receives its layout manager and adapter only after a successful response.
     */
    private RecyclerView recyclerViewProgressCountryDetail;
    /**
     * Application context, used for toasts, dp conversion, the adapter and the request queue.
     */
    private Context ctx;
    /**
     * idUser and idContinent stay null when the activity is started without extras.
     */
    private String idUser;
    /**
     * Gets one ProgressContinents per element of the response's data array; it is never cleared,
     * so every successful response appends to it.
     */
    private final ArrayList<ProgressContinents> listCountries = new ArrayList<>();
    private  String idContinent;
    private ProgressContinentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_progress_continent_detail);
        ctx = getApplication();

        Bundle b = getIntent().getExtras();
        // Empty default title, used when the intent carries no extras.
        String nameContinent = "";

        if(b != null){
            idUser = b.getString("idUser");
            idContinent = b.getString("idContinent");
            nameContinent = b.getString("nameContinent");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView main_toolbar_title = findViewById(R.id.main_toolbar_title);
        recyclerViewProgressCountryDetail = findViewById(R.id.recyclerViewProgressCountryDetail);

        main_toolbar_title.setText(nameContinent);
        // Right padding is the spacing_item_toolbar integer resource, read as dp and converted to
        // pixels by Tools.convertDpToPixel.
        main_toolbar_title.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar),ctx), 0);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The built-in title is hidden because main_toolbar_title shows the continent name
            // instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Called last in onCreate, after every view is bound, because the callback writes into
        // recyclerViewProgressCountryDetail.
        getUserProgressContinent();
    }

    @Override
    public boolean onSupportNavigateUp() {

        // The toolbar's up arrow acts like the back button; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;

    }

    /**
     * Sends idUser and idContinent as a POST and reads the rc status code from the JSON body. rc
     * 100 fills the list and rc 500 shows a toast; any other rc falls through the switch with no
     * visible effect.
     */
    private void getUserProgressContinent() {

        try {

            final JSONObject params = new JSONObject();

            params.put("idUser", idUser);
            params.put("idContinent", idContinent);

            VolleyMultipartRequest getUserContinentProgressRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.service.example/v19/users/getUserContinentProgress.php", params,
                    response -> {

                        try {

                            // response.data holds the raw body bytes, decoded with the platform
                            // default charset before parsing.
                            final JSONObject jsonData = new JSONObject(new String(response.data));

                            int rc = jsonData.getInt("rc");

                            switch (rc) {

                                case 100:

                                    JSONArray data = jsonData.getJSONArray("data");
                                    // Each element needs id, name, image, cities_visited and
                                    // pois_visited. A missing key throws JSONException, which
                                    // stops the loop: items added so far stay in the list, but no
                                    // adapter is set.
                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject object_data = data.getJSONObject(i);
                                        String id_continent = object_data.getString("id");
                                        String nameContinent = object_data.getString("name");
                                        String imageContinent = object_data.getString("image");
                                        String citiesVisited = object_data.getString("cities_visited");
                                        String poisVisited = object_data.getString("pois_visited");

                                        // The last two constructor arguments are passed as null;
                                        // the image and the visit counts are set through setters
                                        // instead.
                                        ProgressContinents itemCountry = new ProgressContinents(id_continent, nameContinent, null, null);
                                        itemCountry.setImageCountry(imageContinent);
                                        itemCountry.setCitiesVisited(citiesVisited);
                                        itemCountry.setPoisVisited(poisVisited);

                                        listCountries.add(itemCountry);

                                    }

                                    // The adapter is built after the loop, so it sees the full
                                    // list; an empty data array gives an empty RecyclerView.
                                    adapter = new ProgressContinentAdapter(listCountries, ctx);
                                    recyclerViewProgressCountryDetail.setLayoutManager(new LinearLayoutManager(ctx));
                                    recyclerViewProgressCountryDetail.setAdapter(adapter);

                                    break;

                                case 500:

                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                                    break;

                            }

                        } catch (JSONException e) {

                            // Malformed JSON or a missing rc or data key is only logged; the user
                            // sees no message.
                            e.printStackTrace();

                        }
                    },
                    error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            // Adds the request to the app-wide singleton queue; the callbacks run later, after
            // onCreate has returned.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(getUserContinentProgressRequest);

        } catch (JSONException e) {

            // Only params.put can throw here, and in that case no request is sent.
            e.printStackTrace();

        }

    }

}
