/*
 * Lets the user edit their rating and written review of a POI, pre-filled from the launching
 * intent's extras. Choosing the save menu item normalises the input and posts it. A successful
 * response stores what was sent and returns it, together with the server's review id, user data
 * and new average, to the caller as RESULT_OK. Back and up navigation ask for confirmation through
 * a discard dialog; confirming sets closeActivity so the next onBackPressed really exits.
 */
package com.lanranex.Activities.POIDetails.Activities;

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

public class InputReviewActivity extends AppCompatActivity {
    private Context ctx;
    private RatingBar ratingBarReview;
    private CustomEditTextEditInfo editTextReview;

    private String idPoi;

    /**
     * Gate for onBackPressed: false shows the discard dialog, true lets the activity close.
     */
    private Boolean closeActivity = false;

    // Rating and review of the request whose response is being handled.
    private int sentRating;
    private String sentReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_review);
        // The application context is used for requests and toasts, not the activity.
        ctx = getApplication();
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);

        ratingBarReview = findViewById(R.id.ratingBarResena);
        editTextReview = findViewById(R.id.editTextResena);

        String poiName = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "valoracion" extra gives 0. That 0 reaches the bar before the
            // minimum-rating listener is attached, so it is not raised to 1.
            ratingBarReview.setRating(extras.getFloat("valoracion"));
            editTextReview.setEditTextValue(extras.getString("reseña"));
            idPoi = extras.getString("idPoi");
            poiName = extras.getString("poiName");
        }

        ratingBarReview.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Keeps the rating at one star or more. The corrective setRating fires this listener
            // again with 1.0, which passes the check.
            if (rating < 1.0f) {
                ratingBar.setRating(1.0f);
            }
        });

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_cross_editar_perfil);

        toolbarTitle.setText(poiName);
    }

    /**
     * Set review in DB
     *
     * @param rating:  Rating added
     * @param comment: Comment added for the POI
     */
    public void setReviewPOI(Integer rating, String comment) {
        // The comment is URL-encoded before sending. Only rc 100 finishes the activity; rc 500
        // shows a toast and any other code is ignored, leaving the screen open for another try.
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("idPoi", idPoi);
            jsonBody.put("rating", rating);
            // Form encoding turns spaces into "+", for example "great view" is sent as
            // "great+view".
            jsonBody.put("comment", URLEncoder.encode(comment, "UTF-8"));

            VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                    "https://api.poiapp.example/v19//places/setPoiRating.php", jsonBody,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");
                            switch (rc) {
                                case 100:
                                    JSONObject jsonObject = obj.getJSONObject("data");
                                    String idReview = jsonObject.getString("id_review");
                                    String idUser = jsonObject.getString("id_user");
                                    String profilePic = jsonObject.getString("profilePic");
                                    // The username comes back URL-encoded and is decoded as UTF-8
                                    // before being returned.
                                    String nameUser = URLDecoder.decode(jsonObject.getString("username"), "UTF-8");
                                    String ratingPoi = jsonObject.getString("avg_rating");

                                    // Recorded only on success and just before finishing, so the
                                    // returned extras reflect the values from this accepted
                                    // request.
                                    sentRating = rating;
                                    sentReview = comment;
                                    setReturnIntentAndFinish(idReview, nameUser, ratingPoi, idUser, profilePic);
                                    break;
                                case 500:
                                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }, error -> Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show()
            ) {
            };
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(volleyMultipartRequest);
            // Logged once the request is queued, before any response, so it fires whether or not
            // the save later succeeds.
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"edit review poi from activity"}, "select_action");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review_poi_details, menu);
        return true;
    }

    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle));
        builder.setTitle(getString(R.string.discard));
        builder.setMessage(getString(R.string.discard_changes))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    // The flag must be set before onBackPressed runs so that call reaches super
                    // and closes the activity instead of reopening this dialog.
                    closeActivity = true;
                    onBackPressed();
                    dialog.cancel();
                })

                .setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back without confirmation only opens the dialog; the activity stays open.
        if (!closeActivity) {
            showCloseDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.editarFicha) {
            // The float is truncated, so 3.5 becomes 3. A 0, possible when the bar was pre-filled
            // with 0, is replaced by 3.
            int rating = (int) ratingBarReview.getRating();
            rating = rating == 0 ? 3 : rating;
            // Trims the ends and collapses each run of CR and LF into one newline, for example
            // "a\r\n\r\nb" becomes "a\nb".
            String review = editTextReview.getEditTextValue().trim().replaceAll("[\r\n]+", "\n");

            setReviewPOI(rating, review);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Return the review, the user data and the new POI rating to the calling activity and finish
     *
     * @param idReview:  Id of the review
     * @param newRating: New average rating of the POI
     * @param nameUser   : Username of the user
     * @param profilePic Profile image of the user
     */
    private void setReturnIntentAndFinish(String idReview, String nameUser, String newRating, String idUser,
                                          String profilePic) {
        // Returns the rating and text that were sent with the request, so they match what the
        // server stored.
        int rating = sentRating;

        // The caller reads these extra keys; the new average rating is passed on as the string the
        // server sent.
        Intent intent = new Intent();
        intent.putExtra("review", sentReview);
        intent.putExtra("rating", rating);
        intent.putExtra("idReview", idReview);
        intent.putExtra("userName", nameUser);
        intent.putExtra("newRating", newRating);
        intent.putExtra("idUser", idUser);
        intent.putExtra("profilePic", profilePic);

        // RESULT_OK is set only here, so closing through the discard dialog leaves the caller with
        // the default result.
        setResult(RESULT_OK, intent);
        finish();
    }
}
