/*
 * Rebuilds the device's geofences from the server whenever this receiver gets a broadcast.
 * onReceive chains three POST requests through VolleyCallBack callbacks. First it fetches the
 * user's active geofence ids and removes them through the shared
 * CustomApplication.geofencingClient. Then it calls the deactivation endpoint, reads the last
 * known location and asks the server for geofences around it, registering each through
 * CustomApplication.addGeofence. All requests go through the ApiRequestQueue singleton and answer
 * asynchronously; device geofence ids take the form id_type in both removal and creation, so the
 * two must stay in step.
 */
package com.lanranex.CustomClasses;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.stats.GCoreWakefulBroadcastReceiver;
import com.google.type.LatLng;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.ConstantsServer;
import com.lanranex.CustomClasses.Geofences.GeofenceBroadcastReceiver;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BootCompleteReceiver extends GCoreWakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "RESETEAO", Toast.LENGTH_SHORT).show();

        // Each step starts only from the previous step's success callback, so new geofences are
        // added only after the old ones were removed and deactivated. A network error or a JSON
        // error stops the chain, because the error handlers do not call the callback, so it is then
        // not called.
        getAndRemoveUserActiveGeofences(context, () ->
            deactivateUserGeofences(context, () -> {
                // Continues only if fine or coarse location is granted; without either, the old
                // geofences stay removed and no new ones are added.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

                // getLastLocation returns the cached fix without requesting a new one; only a
                // success listener is attached, so a failed Task adds nothing.
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    // No last known location is available right after boot in some cases
                    if (location != null) {
                        // Passes no callback, so nothing runs after the new geofences are
                        // registered; the radius comes from Constants.GEOFENCE_USER_AREA_RADIUS.
                        generateGeofences(context, location.getLatitude(), location.getLongitude(), Constants.GEOFENCE_USER_AREA_RADIUS, null);
                    }
                });
            })
        );
    }

    /**
     * Obtenemos los geovalla de la BBDD y se añaden al dispositivo
     *
     * @param context
     * @param callBack
     */
    private void generateGeofences(Context context, double latitude, double longitude, double radius, GeofenceBroadcastReceiver.VolleyCallBack callBack) {
        JSONObject jsonParams = new JSONObject();

        try {
            // JSONObject.put rejects NaN and infinite doubles with JSONException, which the outer
            // catch logs, and then no request is sent.
            jsonParams.put("lat", latitude);                     // latitud
            jsonParams.put("lng", longitude);                     // longitud
            jsonParams.put("radius", radius);                     // radio

            // query
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + "geofences/generateGeofences.php",
                    jsonParams,
                    response -> {
                        try {
                            // The raw response bytes are decoded with the platform default charset
                            // before parsing.
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");

                            // Only rc 100 leads to reading the data array; any other rc skips
                            // registration but still reaches the callback below.
                            if (rc == 100) {
                                JSONArray data = obj.getJSONArray("data");

                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject geofences = data.getJSONObject(i);

                                    // id geofence recibido
                                    String id = geofences.getString("id") + "_" + geofences.getString("type");

                                    // latitud geovalla recibido
                                    double latitude1 = geofences.getDouble("latitude");

                                    // longitud geovalla recibido
                                    double longitude1 = geofences.getDouble("longitude");

                                    // radio geovalla recibido
                                    double radius1 = geofences.getDouble("radius");

                                    // The server radius is narrowed to float, the type addGeofence
                                    // takes here.
                                    CustomApplication.addGeofence(context, id, LatLng.newBuilder().setLatitude(latitude1).setLongitude(longitude1).build(), (float) radius1);
                                }
                            }

                            if (callBack != null)
                                callBack.onSuccess();
                        } catch (JSONException e1) {
                            // A parse failure, including a missing key in any entry, stops the
                            // loop and skips the callback.
                            e1.printStackTrace();
                        }
                    },
                    error -> Log.e("generate_geofences", "generateGeofences request failed", error));

            ApiRequestQueue.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one geofence event with the current position to the server. The response is parsed
     * only to read rc, whose value is not used, and network errors are ignored.
     */
    private void setGeofenceEvent(Context context, String idGeofence, String typeGeofence, String event, double latitude, double longitude) {
        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("idGeofence", idGeofence);                     // id geofence
            jsonParams.put("typeGeofence", typeGeofence);                     // tipo geofence
            jsonParams.put("event", event);                         // evento
            jsonParams.put("lat", latitude);                         // lat.
            jsonParams.put("lng", longitude);                         // lng.

            // query
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + "geofences/setGeofenceEvent.php",
                    jsonParams,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            obj.getInt("rc");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    },
                    error -> {});

            ApiRequestQueue.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtenemos el id de los geofence para posteriormente eliminarlos
     *
     * @param context
     */
    private void getAndRemoveUserActiveGeofences(Context context, GeofenceBroadcastReceiver.VolleyCallBack callBack) {
        JSONObject jsonParams = new JSONObject();

        try {
            // query
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + "geofences/getUserActiveGeofences.php",
                    jsonParams,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            int rc = obj.getInt("rc");

                            if (rc == 100) {
                                JSONArray data = obj.getJSONArray("data");
                                ArrayList<String> listGeofencesId = new ArrayList<>();

                                //Obtenemos los geofences id para posteriormente eliminarlos
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject geofences = data.getJSONObject(i);

                                    // Reads key id_geofence, while generateGeofences reads id;
                                    // both are joined with type by an underscore.
                                    listGeofencesId.add(geofences.getString("id_geofence") + "_" + geofences.getString("type"));
                                }

                                Log.d("remove_geofences_2", listGeofencesId.toString());

                                // Eliminar geofence
                                if (CustomApplication.geofencingClient == null) CustomApplication.geofencingClient = LocationServices.getGeofencingClient(context);
                                // The returned Task is not awaited, so the callback below fires as
                                // soon as removal is requested, not when it completes.
                                CustomApplication.geofencingClient.removeGeofences(listGeofencesId);
                            }

                            // Runs for any rc after a successful parse, so a non-100 reply still
                            // moves the chain on to deactivation.
                            if (callBack != null)
                                callBack.onSuccess();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    },
                    error -> {});

            ApiRequestQueue.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty body to the deactivation endpoint; the step counts as done once the reply
     * parses and contains an integer rc, whose value is not checked.
     */
    private void deactivateUserGeofences(Context context, GeofenceBroadcastReceiver.VolleyCallBack callBack) {
        JSONObject jsonParams = new JSONObject();

        try {
            // query
            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + "geofences/deactivateUserGeofences.php",
                    jsonParams,
                    response -> {
                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            // getInt throws JSONException when rc is missing or not numeric, which
                            // skips the callback and ends the chain.
                            obj.getInt("rc");

                            if (callBack != null)
                                callBack.onSuccess();
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    },
                    error -> {});

            ApiRequestQueue.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
