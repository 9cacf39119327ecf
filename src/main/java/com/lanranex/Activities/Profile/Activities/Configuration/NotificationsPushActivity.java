/*
 * Manages three push-notification settings (follows, route reviews and location reminders) as
 * "0"/"1" strings received in the launching Intent. Each radio-group change updates the matching
 * string, logs an event through Tools.logFirebaseEvent, and sends all three values in one request
 * through setUserPushNotifications. Turning reminders on goes through requestPermissionsLocation
 * first. The reminder value only becomes "1" once both location permissions are held, either at
 * once or when onRequestPermissionsResult is called back. onBackPressed returns the current
 * values, plus perfilPrivado unchanged, to the caller.
 */
package com.lanranex.Activities.Profile.Activities.Configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.lanranex.Constants.Tools;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsPushActivity extends AppCompatActivity {


    /**
     * Application context, set in onCreate; used for strings, permission checks, logging, toasts
     * and the request queue.
     */
    private Context ctx;

    /**
     * Each notification value is "1" when on; onCreate treats any other value as off.
     * perfilPrivado is never changed here and is only carried through to the result.
     */
    private String notificationPushFollow, notificationPushRouteReview, notificationPushReminder, perfilPrivado;

    /**
     * The reminder buttons are fields, not locals, because onRequestPermissionsResult must recheck
     * them after the permission dialog closes.
     */
    private RadioButton radioButtonDisableReminder;
    private RadioButton radioButtonEnableReminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_push);


        ctx = getApplication();

        // Extras are read only when present. The equals calls below need all three notification
        // values, so the caller must supply them.
        if (getIntent().getExtras() != null){
            notificationPushFollow = getIntent().getExtras().getString("notificationPushFollow");
            notificationPushRouteReview = getIntent().getExtras().getString("notificationPushRouteReview");
            notificationPushReminder = getIntent().getExtras().getString("notificationPushReminder");
            perfilPrivado = getIntent().getExtras().getString("perfilPrivado");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        RadioGroup radioGroupRoute = findViewById(R.id.radioGroupRoute);
        RadioGroup radioGroupFollow = findViewById(R.id.radioGroupFollow);
        RadioGroup radioGroupReminder = findViewById(R.id.radioGroupReminder);
        RadioButton radioButtonDisableRoute = findViewById(R.id.radioButtonDisableRoute);
        RadioButton radioButtonEnableRoute = findViewById(R.id.radioButtonEnableRoute);
        RadioButton radioButtonDisableFollow = findViewById(R.id.radioButtonDisableFollow);
        RadioButton radioButtonEnableFollow = findViewById(R.id.radioButtonEnableFollow);
        radioButtonDisableReminder = findViewById(R.id.radioButtonDisableReminder);
        radioButtonEnableReminder = findViewById(R.id.radioButtonEnableReminder);
        TextView title = findViewById(R.id.main_toolbar_title);

        title.setText(ctx.getResources().getString(R.string.push_notifications));
        title.setPadding(0,0, (int) (Tools.convertDpToPixel(getResources().getInteger(R.integer.spacing_item_toolbar), ctx)), 0);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The initial check state is set before the listeners are attached below, so filling the
        // form does not send a request or log an event.
        if (notificationPushFollow.equals("1")){
            radioButtonEnableFollow.setChecked(true);
            radioButtonDisableFollow.setChecked(false);

        }else {
            radioButtonEnableFollow.setChecked(false);
            radioButtonDisableFollow.setChecked(true);
        }

        // Same mapping as above: "1" checks the enable button, anything else (e.g. "0") checks the
        // disable button.
        if (notificationPushRouteReview.equals("1")){
            radioButtonDisableRoute.setChecked(false);
            radioButtonEnableRoute.setChecked(true);

        }else {
            radioButtonDisableRoute.setChecked(true);
            radioButtonEnableRoute.setChecked(false);
        }

        if (notificationPushReminder.equals("1")){
            radioButtonDisableReminder.setChecked(false);
            radioButtonEnableReminder.setChecked(true);

        }else {
            radioButtonDisableReminder.setChecked(true);
            radioButtonEnableReminder.setChecked(false);
        }

        // Each change sends the full set of three values, not just the one that changed, so the
        // server always receives the current form state.
        radioGroupRoute.setOnCheckedChangeListener((group, checkedId) -> {

            if (radioButtonEnableRoute.isChecked()) {
                notificationPushRouteReview = "1";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activate push notifications route reviews"}, "select_action");
            }
            else if (radioButtonDisableRoute.isChecked()){
                notificationPushRouteReview = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push notifications route reviews"}, "select_action");
            }
            setUserPushNotifications();
        });

        // Mirrors the route-review listener for follow notifications: update the string, log the
        // event, then send.
        radioGroupFollow.setOnCheckedChangeListener((group, checkedId) -> {

            if (radioButtonEnableFollow.isChecked()) {
                notificationPushFollow = "1";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activate push notifications follows"}, "select_action");
            }
            else if (radioButtonDisableFollow.isChecked()) {
                notificationPushFollow = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push notifications follows"}, "select_action");
            }
            setUserPushNotifications();

        });

        radioGroupReminder.setOnCheckedChangeListener((group, checkedId) -> {

            // Checking enable does not change the stored value here. It becomes "1" in
            // requestPermissionsLocation when permission is already held, else once the result arrives.
            if (radioButtonEnableReminder.isChecked()) {
                // pedimos permiso de ubicacion
                requestPermissionsLocation();
            }
            else if (radioButtonDisableReminder.isChecked()){
                // Turning reminders off needs no permission, so the value is stored and sent at
                // once.
                notificationPushReminder = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push notifications locations"}, "select_action");
                setUserPushNotifications();
            }

        });

    }

    /**
     * Both fine and coarse location must be granted. If either is missing a request is made;
     * otherwise the reminder is enabled directly in the else branch.
     */
    private void requestPermissionsLocation(){

        if (ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(ctx,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // No explanation is due (either a first request or one the system will not ask
                // about again), so the request goes out at once. Request code 2006 routes the
                // answer to the first branch of onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        2006);

            } else {
                // An explanation is due, so a dialog that cannot be dismissed shows first, and
                // only its OK button makes the same 2006 request.
                new AlertDialog.Builder(this)
                        .setTitle(ctx.getString(R.string.alert_permission_location_title))
                        .setMessage(ctx.getString(R.string.alert_permission_location_description))
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                        2006)).setCancelable(false).create().show();
            }
        } else {
            // Permission already held: the reminder is stored as "1", logged and sent without a
            // dialog.
            notificationPushReminder = "1";
            Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activate push notifications locations"}, "select_action");
            setUserPushNotifications();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0], the fine-location entry, decides the outcome. Empty arrays from a
        // cancelled request count as denied.
        if (requestCode == 2006){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // On grant the radio buttons are set explicitly so the form shows reminders on,
                // then all values are sent.
                notificationPushReminder = "1";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activate push notifications locations"}, "select_action");
                radioButtonDisableReminder.setChecked(false);
                radioButtonEnableReminder.setChecked(true);
                setUserPushNotifications();

            } else {
                // On denial the stored value goes back to "0" and the disable button is checked
                // again, undoing the user's tap on enable.
                notificationPushReminder = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push notifications locations"}, "select_action");
                radioButtonDisableReminder.setChecked(true);
                radioButtonEnableReminder.setChecked(false);
                setUserPushNotifications();
            }
        }
        else if (requestCode == 2007) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                notificationPushReminder = "1";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"activate push notifications locations"}, "select_action");
                radioButtonDisableReminder.setChecked(false);
                radioButtonEnableReminder.setChecked(true);

            } else {
                notificationPushReminder = "0";
                Tools.logFirebaseEvent(ctx, new String[]{"type"}, new String[]{"deactivate push notifications locations"}, "select_action");
                radioButtonDisableReminder.setChecked(true);
                radioButtonEnableReminder.setChecked(false);

            }
            setUserPushNotifications();

        }
        // Passes the result on so the framework's own handling (for example, fragments) still
        // runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Builds a body of the form {"notifications":{"follow":"1","route_review":"0","reminder":"1"}}
     * from the three fields and queues it as a POST.
     */
    private void setUserPushNotifications() {

        try {
            // hacemos el JSONObject con los datos para la request
            JSONObject postParams = new JSONObject();
            // hacemos un JSONObject con las notificaciones y lo metemos en el objeto para mandar al server
            JSONObject postNotifications = new JSONObject();
            postNotifications.put("follow", notificationPushFollow);
            postNotifications.put("route_review", notificationPushRouteReview);
            postNotifications.put("reminder", notificationPushReminder);
            postParams.put("notifications", postNotifications);


            VolleyMultipartRequest jsonObjectRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.sample-backend.example/v19/users/setUserPushNotifications.php", postParams, response -> {


                try {
                    // aqui obtenemos la respuesta del servidor
                    JSONObject jsonObject = new JSONObject(new String(response.data));
                    try {
                        // Only rc 500 is reported. Local values and radio buttons are not rolled
                        // back, whether the server returns an error or the request itself fails.
                        if(jsonObject.getInt("rc") == 500) {
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A body without an integer rc lands here and is only logged.
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON lands here and is only logged.
                    e.printStackTrace();
                }

            }, error ->
                    Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show());

            //enviamos la peticion
            ApiRequestQueue.getInstance(ctx).addToRequestQueue(jsonObjectRequest);
        } catch (JSONException e) {
            // Catches JSONException from the put calls while building the body.
            e.printStackTrace();
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // al presionar flecha atras de toolbar
        onBackPressed();
        // Returns true to mark the up navigation as handled, after onBackPressed has already set
        // the result.
        return true;
    }

    /**
     * Returns the follow, route-review and reminder values, plus the unchanged privacy value, with
     * RESULT_OK. setResult has to run before super.onBackPressed, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Keys match the extras read in onCreate, so the caller can read back the same names it
        // sent.
        Intent result = new Intent();
        result.putExtra("notificationPushFollow", notificationPushFollow);
        result.putExtra("notificationPushRouteReview", notificationPushRouteReview);
        result.putExtra("notificationPushReminder", notificationPushReminder);
        result.putExtra("perfilPrivado", perfilPrivado);

        setResult(Activity.RESULT_OK, result);

        super.onBackPressed();
    }



}
