/*
 * Turns each geofence broadcast into server reports. onReceive checks the event, maps the
 * transition code to a word and reads one triggering position. It then calls setGeofenceEvent once
 * for every triggering geofence, with that word and position. Each call queues an asynchronous
 * POST on the app-wide ApiRequestQueue, and only logging handles the reply or the error.
 */
package com.lanranex.CustomClasses.Geofences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.ConstantsServer;
import com.lanranex.DB.ApiRequestQueue;
import com.lanranex.DB.VolleyMultipartRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the geofence transitions that Play services delivers through GeofenceHelper's
 * PendingIntent and reports each one to the server: the geofence id and type (the request id is
 * "<id>_<type>"), the transition ("enter", "dwell" or "exit") and the position that triggered it.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * Run when a chained server step has finished.
     */
    public interface VolleyCallBack {
        void onSuccess();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null when the intent carries no geofencing data, and then nothing is
        // sent.
        if (geofencingEvent == null) {
            return;
        }
        // An error event is logged under its status name and dropped without any report.
        if (geofencingEvent.hasError()) {
            Log.d("GeofenceBroadcastReceiver", "onReceive: " + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        String event;
        // Only these three transition codes are reported; any other code returns before a request
        // is built.
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                event = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                event = "dwell";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                event = "exit";
                break;
            default:
                return;
        }

        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        if (geofences == null) {
            return;
        }
        Location location = geofencingEvent.getTriggeringLocation();
        // Without a triggering location the report still goes out, with latitude and longitude as
        // 0 and 0.
        double latitude = location != null ? location.getLatitude() : 0;
        double longitude = location != null ? location.getLongitude() : 0;

        // Every geofence crossed in one event gets its own request with the same event and
        // position, so two geofences give two POSTs.
        for (Geofence geofence : geofences) {
            // "12_3" is geofence 12 of type 3; an id with no underscore is sent with an empty type.
            String[] idParts = geofence.getRequestId().split("_", 2);
            // The limit of 2 splits only at the first underscore, so "12_3_a" gives id "12" and
            // type "3_a".
            String idGeofence = idParts[0];
            String typeGeofence = idParts.length > 1 ? idParts[1] : "";
            setGeofenceEvent(context, idGeofence, typeGeofence, event, latitude, longitude);
        }
    }

    private void setGeofenceEvent(Context context, String idGeofence, String typeGeofence, String event, double latitude, double longitude) {
        JSONObject params = new JSONObject();

        try {
            params.put("idGeofence", idGeofence);
            params.put("typeGeofence", typeGeofence);
            params.put("event", event);
            params.put("lat", latitude);
            params.put("lng", longitude);

            VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST,
                    ConstantsServer.SERVER_URL + ConstantsServer.SERVER_VERSION + Constants.SET_GEOFENCE_EVENT_URL,
                    params,
                    response -> {
                        try {
                            // The reply body is read as JSON and only its integer "rc" is logged;
                            // a body without "rc" throws and is printed here.
                            JSONObject obj = new JSONObject(new String(response.data));
                            Log.d("GeofenceBroadcastReceiver", "setGeofenceEvent rc: " + obj.getInt("rc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    },
                    error -> Log.d("GeofenceBroadcastReceiver", "setGeofenceEvent: " + error));

            // Queueing returns at once, so onReceive ends before any reply arrives.
            ApiRequestQueue.getInstance(context).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
