/*
 * Lets the user write or edit a review of a route, with a star rating and text, and sends it to
 * the backend. onCreate fills the views from the launching Intent's extras: rating, text, route id
 * and route name. Choosing the submit menu item calls setReviewRuta, which posts the review. When
 * the server answers rc 100, setReturnIntentAndFinish hands the saved review and the server's data
 * back to the caller with RESULT_OK. Back and up navigation both go through a discard dialog that
 * closes the screen without setting a result.
 */
package com.lanranex.Activities.Routes.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class InputRouteResenaActivity extends AppCompatActivity{

    private CustomEditTextEditInfo editTextReview;
    /**
     * Once the bar changes, the listener set in onCreate keeps it at one star or more.
     */
    private RatingBar ratingBarReview;
    private Context ctx;

    /**
     * Route id taken from the "idRoute" extra and sent with the review; it stays null if the
     * activity starts without extras.
     */
    private String idRoute;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_route_resena);
        // Toasts in the network callbacks use this application context rather than the activity.
        ctx = getApplication();

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView textTitle = findViewById(R.id.main_toolbar_title);
        ratingBarReview = findViewById(R.id.ratingBarResena);
        editTextReview = findViewById(R.id.editTextResena);
        // A rating under one, such as the user sliding down to zero stars, is pushed back to 1.0,
        // so at least one star remains after any change.
        ratingBarReview.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if(rating < 1.0f) {
                ratingBar.setRating(1.0f);
            }
        });

        // With no extras, the bar, text, route id and title keep their layout defaults.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ratingBarReview.setRating(extras.getFloat("valoracion"));
            editTextReview.setEditTextValue(extras.getString("reseña"));
            idRoute = extras.getString("idRoute");
            textTitle.setText(extras.getString("nameRoute"));
        }

        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            // The system title is hidden because the route name is shown in the toolbar's own
            // TextView.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);
    }

    /**
     * Builds a JSON body with the route id, the integer rating and the comment URL-encoded as
     * UTF-8, so "muy bien" becomes "muy+bien". It posts this body and handles the reply by its
     * "rc" code. Only 100 closes the screen; 101 and 500 show a toast and leave the review open
     * for another try, and any other code does nothing.
     */
    public void setReviewRuta(Integer rating, String reviewText) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idRoute", idRoute);
            jsonBody.put("rating", rating);
            jsonBody.put("comment", URLEncoder.encode(reviewText, "UTF-8"));
            String url = "https://api.backend-service.example/v19/routes/setRouteRating.php";
            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                jsonBody,
                response -> {
                    try {
                        JSONObject jsonObject = new JSONObject(new String(response.data));
                        int rc = jsonObject.getInt("rc");
                        switch (rc) {
                            case 100:
                                JSONObject data = jsonObject.getJSONObject("data");
                                String id_review = data.getString("id_review");
                                String id_user = data.getString("id_user");
                                String profilePic = data.getString("profile_pic");
                                String user_name = data.getString("username");
                                // The username arrives URL-encoded and is decoded before it goes
                                // back to the caller.
                                user_name = URLDecoder.decode(user_name, "UTF-8");
                                String avgRating = data.getString("avg_rating");
                                setReturnIntentAndFinish(id_review, user_name, avgRating, id_user, profilePic);
                                break;
                            case 101:
                                Toast.makeText(ctx, getString(R.string.error_review_route), Toast.LENGTH_SHORT).show();
                                break;
                            case 500:
                                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                },
                error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            ) {
            };
            // The request runs asynchronously through the shared queue, so this method returns
            // before the reply arrives.
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before discarding. "Yes" finishes without calling setResult, so the caller gets the
     * default cancelled result; "no" only dismisses the dialog.
     */
    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        builder.setTitle(getString(R.string.discard))
                .setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog, id) -> {
                    dialog.cancel();
                    finish();
                })
                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the text and rating again from the views when the reply arrives, with the same
     * normalising as the send path. It packs them into the result Intent together with the
     * server's review id, username, new average rating, user id and profile picture.
     */
    private void setReturnIntentAndFinish(String idReview, String userName, String newRating, String idUser, String profilePic) {
        String reviewText = editTextReview.getEditTextValue().trim().replaceAll("[\r\n]+","\n");
        // Por si no se ha actualizado el rating por falta
        // de interacción en el RatingBar, fijamos el rating a 3.
        int rating = (int) ratingBarReview.getRating();
        // A zero reading falls back to three stars, matching the value onOptionsItemSelected
        // sends.
        if(rating == 0) {
            rating = 3;
        }
        Intent returnIntent = new Intent();
        // Añadimos el texto de la reseña al objeto Intent.
        returnIntent.putExtra("review", reviewText);
        // Añadimos el nuevo rating al objeto Intent.
        returnIntent.putExtra("rating", rating);
        // Añadimos el id de la review.
        returnIntent.putExtra("idReview", idReview);
        // Añadimos el username del usuario.
        returnIntent.putExtra("userName", userName);
        // Añadimos el nuevo rating avg a returnIntent
        returnIntent.putExtra("newRating", newRating);
        // Añadimos el idUser al objeto Intent
        returnIntent.putExtra("idUser", idUser);
        // Añadimos la foto de perfil
        returnIntent.putExtra("profilePic", profilePic);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review_poi_details, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the discard dialog.
        showCloseDialog();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation is routed to onBackPressed, so both paths show the same dialog.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the editarFicha item submits; every item still falls through to the superclass.
        if (item.getItemId() == R.id.editarFicha) {
            // The float rating is truncated, so 3.5 stars is sent as 3; a zero reading is sent as
            // 3.
            int rating = (int) ratingBarReview.getRating();
            if(rating == 0) {
                rating = 3;
            }
            // Trims the text and collapses each run of line breaks into one newline, so
            // "a\r\n\r\nb" becomes "a\nb".
            setReviewRuta(rating, editTextReview.getEditTextValue().trim().replaceAll("[\r\n]+","\n"));
            String[] evtKeys = {"type"};
            String[] evtVal = {"route review"};
            // Logs a Firebase "select_action" event with type "route review" on every submit
            // request, whatever the server later answers.
            Tools.logFirebaseEvent(ctx, evtKeys, evtVal, "select_action");
        }
        return super.onOptionsItemSelected(item);
    }

}
