/*
 * Shows one user's progress for each continent. onCreate reads the viewed user's id and a
 * ready-made count text from the intent extras, sets up the toolbar, then calls getUserProgress.
 * getUserProgress posts that id and, from the JSON reply, builds one ProgressContinents row per
 * entry for the RecyclerView. The app user's own id, read from shared preferences, is only passed
 * on to the adapter together with the viewed user's id.
 */
package com.lanranex.Activities.Profile.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.lanranex.Activities.Profile.Adapters.ProgressContinentsAdapter;
import com.lanranex.Activities.Profile.Models.ProgressContinents;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifiedActivity extends AppCompatActivity {

    // context
    private Context ctx;

    // user attributes
    private String idUser;
    /**
     * Read from the UserInfo preferences and 0 when no id has been stored; it is handed to the
     * adapter together with idUser.
     */
    private int idUserApp;

    // list continent countries
    private final ArrayList<ProgressContinents> listCountries = new ArrayList<>();
    /**
     * Made visible only in the rc 100 branch, after every row of the reply has been parsed.
     */
    private RecyclerView recyclerViewProgressCountries;
    private ProgressContinentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identified);

        // The application context, not the activity, serves the strings, the dp conversion, the
        // adapter and every Toast below.
        ctx = getApplication();

        SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);

        idUserApp = prefs.getInt("idUser", 0);

        // Stays null when the intent carries no extras, and TextView.setText then shows empty
        // text.
        String identificados = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            idUser = bundle.getString("idUser");
            identificados = bundle.getString("identificados");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        recyclerViewProgressCountries = findViewById(R.id.recyclerViewProgressCountries);

        TextView textViewidentificados = findViewById(R.id.textViewIdentificados);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        textViewidentificados.setText(identificados);
        toolbarTitle.setText(ctx.getResources().getString(R.string.identifyed_profile_title));
        // The right padding is the integer resource spacing_item_toolbar taken as dp, converted to
        // pixels and truncated to int.
        toolbarTitle.setPadding(0, 0, (int) Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Called after all views are looked up, because the response callback writes into
        // recyclerViewProgressCountries.
        getUserProgress();
    }

    // finish the activity
    @Override
    public boolean onSupportNavigateUp() {

        onBackPressed();
        return true;
    }

    // CONSULTA

    //region getUserProgress()

    public void getUserProgress() {

        // init parameters petition
        try {

            JSONObject jsonBody = new JSONObject();
            // idUser comes from the intent extras; if none were passed it is null, and
            // JSONObject.put with a null value removes the key instead of adding it.
            jsonBody.put("idUser", idUser);

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-host.example/v19/users/getUserContinentsProgress.php", jsonBody,

                // no ha habido errores
                response -> {

                    try {

                        // The raw response bytes are decoded with the platform default charset and
                        // parsed as one JSON object; a body that is not JSON lands in the catch
                        // below and shows the error toast.
                        JSONObject resultado = new JSONObject(new String(response.data));
                        
                        int rc = resultado.getInt("rc");
                        // Only rc 100 and 500 are handled; any other value leaves the screen
                        // unchanged and shows no message.
                        switch (rc) {

                            case 100:

                                JSONArray jsonArray = resultado.getJSONArray("data");
                                // Each field is read with getString, so an entry missing id, name,
                                // countries_visited or total_countries throws, ends the loop and
                                // skips the adapter setup, while rows added before it stay in
                                // listCountries.
                                for(int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    String id = jsonObject.getString("id");
                                    String name = jsonObject.getString("name");
                                    String countriesVisited = jsonObject.getString("countries_visited");
                                    String totalCountries = jsonObject.getString("total_countries");

                                    // create object country visited
                                    ProgressContinents progressContinents =  new ProgressContinents(
                                            id,
                                            name,
                                            countriesVisited,
                                            totalCountries);

                                    listCountries.add(progressContinents);
                                }

                                recyclerViewProgressCountries.setVisibility(View.VISIBLE);

                                // The adapter receives listCountries itself, so it shows exactly
                                // the rows gathered in the loop above.
                                adapter = new ProgressContinentsAdapter(listCountries, ctx, idUser, idUserApp);
                                recyclerViewProgressCountries.setLayoutManager(new LinearLayoutManager(ctx));
                                recyclerViewProgressCountries.setAdapter(adapter);
                            break;

                            case 500:
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    }
                },

                // algún error
                error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()) {
            };
            // Queuing only schedules the request; the response and error lambdas above run later,
            // when the reply or failure arrives.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);

        } catch (JSONException e) { e.printStackTrace(); }
    }

    //endregion
}
