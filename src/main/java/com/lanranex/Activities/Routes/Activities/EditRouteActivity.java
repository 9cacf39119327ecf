/*
 * Lets the user edit a route's name and description and saves them with a POST to the route update
 * endpoint. onCreate fills the two fields from the launching intent's extras. The save menu item
 * checks the name and calls updateRoute, and on a success code the server's decoded values go back
 * to the caller through setResult before the activity finishes. Back and up navigation share a
 * discard-confirmation flow driven by closeActivity.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Request;
import com.lanranex.Constants.Tools;
import com.lanranex.CustomViews.CustomEditTextEditInfo;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EditRouteActivity extends AppCompatActivity {

    /**
     * Stays false until the discard dialog is confirmed; until then, back and up only show the
     * dialog.
     */
    private Boolean closeActivity = false;
    private CustomEditTextEditInfo customEditTextName, customEditTextescription;
    private Context ctx;

    /**
     * Taken from the "idRoute" extra and sent as the route identifier; it stays null when the
     * activity gets no extras.
     */
    private String idRoute;

    private LinearLayout progressBarLoading;
    private LottieAnimationView progressLottie;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_route);
        ctx = this;

        //Get data
        String name = null, description = null;
        // The defaults here are null, not "", so without extras the fields receive null values.
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            idRoute = extras.getString("idRoute");
            name = extras.getString("name");
            description = extras.getString("description");
            extras.getString("image");
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView)findViewById(R.id.main_toolbar_title)).setText(ctx.getResources().getString(R.string.edit_route));
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Put X icon
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        //Elevation
        toolbar.setElevation(Tools.convertDpToPixel(getResources().getInteger(R.integer.elevation_toolbar), ctx));

        //Edit texts
        customEditTextName = findViewById(R.id.editTextName);
        customEditTextescription = findViewById(R.id.editTextDescription);
        customEditTextName.setEditTextValue(name);
        customEditTextescription.setEditTextValue(description);


        progressBarLoading = findViewById(R.id.progressBarLoading);
        progressLottie = findViewById(R.id.progressLottie);
    }

    private void updateRoute(){
        try {
            // Trims the text and folds each run of line breaks into one "\n"; for example
            // "x\r\n\r\ny" becomes "x\ny".
            String nameStr = customEditTextName.getEditTextValue().trim().replaceAll("[\r\n]+", "\n");
            String descriptionStr = customEditTextescription.getEditTextValue().trim().replaceAll("[\r\n]+", "\n");

            // Both texts travel form-encoded, for example "Hill walk" becomes "Hill+walk", and the
            // success branch decodes the values the server returns.
            nameStr = URLEncoder.encode(nameStr, "UTF-8");
            descriptionStr = URLEncoder.encode(descriptionStr, "UTF-8");

            JSONObject parameters = new JSONObject();
            parameters.put("idRoute", idRoute);
            parameters.put("name", nameStr);
            parameters.put("description", descriptionStr);

            // The anonymous subclass body is empty, so unlike the folder screen no getByteData
            // override adds an image part.
            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.routes-backend.example/v19/routes/updateRoute.php",
                    parameters, response -> {
                try {
                    JSONObject obj = new JSONObject(new String(response.data));
                    int responseCode = obj.getInt("rc");
                    // 100 is success, 101 an update failure and 500 a server error; other codes
                    // only hide the overlay.
                    switch (responseCode){
                        case 100:
                            JSONObject object = obj.getJSONObject("data");

                            String name = URLDecoder.decode(object.getString("name"), "UTF-8");
                            String description = URLDecoder.decode(object.getString("description"), "UTF-8");
                            String image = object.getString("image");

                            Toast.makeText(this.ctx, getString(R.string.route_updated), Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent();
                            // The result carries name, description and image but no route id, so
                            // the caller has to know which route it opened.
                            intent.putExtra("name", name);
                            intent.putExtra("description", description);
                            intent.putExtra("image", image);
                            setResult(RESULT_OK, intent);

                            finish();
                            break;

                        case 101:
                            Toast.makeText(this.ctx, getString(R.string.error_updating_route), Toast.LENGTH_SHORT).show();
                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;
                    }

                    // Reached after every parsed response code, including after finish() on
                    // success.
                    progressBarLoading.setVisibility(View.GONE);
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                    progressBarLoading.setVisibility(View.GONE);
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }
            }, error -> {
                progressBarLoading.setVisibility(View.GONE);
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            }) {
            };

            // Shown only once the request is built, so an exception while encoding or building the
            // JSON leaves the overlay hidden.
            progressBarLoading.setVisibility(View.VISIBLE);
            progressLottie.playAnimation();

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
        }catch (JSONException | UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    //Close activity alert
    private void showCloseDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        dialog.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog1, which) -> {
                    // Setting the flag first makes the following onBackPressed call reach
                    // super.onBackPressed and close the screen.
                    closeActivity = true;
                    onBackPressed();
                    dialog1.cancel();
                })
                .setNegativeButton(getString(R.string.no), (dialog2, which) -> dialog2.cancel());
        dialog.create().show();
    }

    @Override
    public void onBackPressed() {
        if(!closeActivity) 	showCloseDialog();
        else super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation follows the same discard flow as back and always reports the event as
        // handled.
        if(!closeActivity) 	showCloseDialog();
        else onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_route, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.saveButton) {
            // Saving needs a non-blank name; a name of only spaces trims to "" and shows the toast
            // without sending anything.
            if(!customEditTextName.getEditTextValue().trim().equals("")){
                updateRoute();
            }else{
                Toast.makeText(ctx, getString(R.string.route_name_must_not_be_empty), Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
