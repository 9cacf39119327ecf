/*
 * Shows one switch for a private account, starting from the perfilPrivado "0"/"1" string in the
 * launching Intent, and posts each change to the backend. The five notification strings are read
 * only so that onBackPressed can return them unchanged, together with the current perfilPrivado,
 * as RESULT_OK. setUserPrivate keeps the value it sent; if the request fails and that value is
 * still current, the error callback reverses it and moves the switch to match.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyAccountActivity extends AppCompatActivity {


    private Context ctx;

    /**
     * All values are "0"/"1" strings from the Intent. Only perfilPrivado changes on this screen;
     * the others pass through to the result.
     */
    private String notificationPushChat, notificationPushComment,
            notificationPushFollow, notificationPushLike, notificationPushRouteReview, perfilPrivado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_account);


        ctx = getApplication();

        // perfilPrivado must be present, since the equals call below is made on it directly.
        if (getIntent().getExtras() != null) {
            notificationPushChat = getIntent().getExtras().getString("notificationPushChat");
            notificationPushComment = getIntent().getExtras().getString("notificationPushComment");
            notificationPushFollow = getIntent().getExtras().getString("notificationPushFollow");
            notificationPushLike = getIntent().getExtras().getString("notificationPushLike");
            notificationPushRouteReview = getIntent().getExtras().getString("notificationPushRouteReview");
            perfilPrivado = getIntent().getExtras().getString("perfilPrivado");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        SwitchCompat privateAccountSwitch = findViewById(R.id.switchCompat);
        TextView title = findViewById(R.id.main_toolbar_title);

        title.setText(ctx.getResources().getString(R.string.account_privacy));
        title.setPadding(0, 0, (int) (Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx)), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The switch is set before its listener is attached, so showing the starting state sends
        // no request.
        if(perfilPrivado.equals("1")){
            privateAccountSwitch.setChecked(true);
        }
        else{
            privateAccountSwitch.setChecked(false);
        }

        privateAccountSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            // Skips changes that already match the stored value. This makes the rollback in
            // setUserPrivate's error callback silent: after a failed "1", perfilPrivado is "0",
            // setChecked(false) fires here, "0" equals "0", and nothing is sent again.
            if ((isChecked ? "1" : "0").equals(perfilPrivado)) {
                return;
            }
            if (isChecked){
                perfilPrivado = "1";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate private account"}, "select_action");
            }
            else{
                perfilPrivado = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push account"}, "select_action");
            }
            // The value is stored before the request, so the screen shows the new state right away
            // and the error callback can reverse it.
            setUserPrivate();
        });

    }

    @Override
    public boolean onSupportNavigateUp() {
        // al presionar flecha atras de toolbar
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns all six values under the same keys onCreate read, so the caller can update its
        // copy.
        Intent result = new Intent();
        result.putExtra("notificationPushChat", notificationPushChat);
        result.putExtra("notificationPushComment", notificationPushComment);
        result.putExtra("notificationPushFollow", notificationPushFollow);
        result.putExtra("notificationPushLike", notificationPushLike);
        result.putExtra("notificationPushRouteReview", notificationPushRouteReview);
        result.putExtra("perfilPrivado", perfilPrivado);

        setResult(Activity.RESULT_OK, result);
        // super.onBackPressed finishes the activity, so it must come after setResult.
        super.onBackPressed();
    }

    /**
     * Sends {"private":"0"} or {"private":"1"}, taken from perfilPrivado at the moment of the
     * call.
     */
    private void setUserPrivate() {

        try {
            // hacemos el JSONObject con los datos para la request
            final String sent = perfilPrivado;
            JSONObject postParams = new JSONObject();
            postParams.put("private", sent);


            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-backend.example/v19/users/setUserPrivate.php", postParams, response -> {


                try {
                    // aqui obtenemos la respuesta del servidor
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    try {
                        // An rc of 500 in a delivered response only shows a toast; the switch and
                        // perfilPrivado keep the new value.
                        if(jsonObject.getInt("rc") == 500) {
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only logged.
                    e.printStackTrace();
                }

            }, error -> {
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    // Rolls back only when no newer toggle has happened. Example: sent "1", user
                    // switched off meanwhile so perfilPrivado is "0": no rollback. If
                    // perfilPrivado is still "1", it becomes "0" and the switch unchecks.
                    if (sent.equals(perfilPrivado)) {
                        perfilPrivado = "1".equals(sent) ? "0" : "1";
                        // The switch is looked up again because onCreate keeps it only as a local
                        // variable.
                        SwitchCompat privateAccountSwitch = findViewById(R.id.switchCompat);
                        privateAccountSwitch.setChecked("1".equals(perfilPrivado));
                    }
            });

            //enviamos la peticion
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // Catches JSONException from building the request body.
            e.printStackTrace();
        }

    }
}
