/*
 * Receives location broadcasts. onReceive acts only on intents whose action equals
 * ACTION_PROCESS_UPDATE, extracts the LocationResult and reads its newest position. checkNearPoi
 * posts a coordinate pair to the backend through the shared request queue and shows a server-error
 * toast on rc 500 or a network error. It relies on the Context saved by the latest onReceive call,
 * so onReceive must run before it.
 */
package com.lanranex.Activities.Initial.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.android.gms.location.LocationResult;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;
import com.lanranex.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLocationService extends BroadcastReceiver {
    /**
     * Action string the broadcast intent must carry; intents with any other action, or with no
     * action, are ignored.
     */
    public static final String ACTION_PROCESS_UPDATE = "com.lanranex.Activities.Initial.Activities.UPDATE_LOCATION";
    /**
     * Replaced on each onReceive call and read later by checkNearPoi's callbacks for the toasts
     * and the request queue.
     */
    private Context ctx;

    public MyLocationService() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        this.ctx = context;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATE.equals(action)) {
                // extractResult returns null when the intent holds no location result, which the
                // check below guards against.
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    Location location = result.getLastLocation();

                    String location_string = "Updateeeee: " + location.getLatitude() + "/" + location.getLongitude();
                }
            }
        }
    }

    private void checkNearPoi(double latitude, double longitude){

        try {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("latitude", latitude);
            jsonRequest.put("longitude", longitude);

            // The body is a JSON object such as {"latitude":41.3,"longitude":2.1}, and the
            // response bytes are parsed as JSON and dispatched on their rc code.
            VolleyMultipartRequest stringRequest = new VolleyMultipartRequest(Request.Method.POST, "https://api.backend.example/v19/places/checkNearPoi.php", jsonRequest, response -> {
                try {
                    JSONObject json = new JSONObject(new String(response.data));
                    int rc = json.getInt("rc");
                    switch (rc) {
                        case 100:

                            break;

                        case 500:
                            Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            break;
                    }

                } catch (JSONException e) {
                    // A response that is not JSON or lacks rc is only logged, and no toast
                    // appears.
                    e.printStackTrace();
                }
            }, error ->{
                Toast.makeText(ctx, ctx.getString(R.string.server_error), Toast.LENGTH_SHORT).show();
            });

            ApiRequestQueue.getInstance(ctx).addToRequestQueue(stringRequest);

        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
}
