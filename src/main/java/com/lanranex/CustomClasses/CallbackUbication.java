/*
 * Streams device positions from the fused location provider and stores them in the session through
 * Tools.setSessionLocation. startLocationEvents registers this object as the callback and sets the
 * shared Constants.isSavingLocation flag; stopLocationEvents unregisters it and clears the flag.
 * Each result is filtered against the last stored position, which lives in this instance only.
 */
package com.lanranex.CustomClasses;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.lanranex.Constants.Constants;
import com.lanranex.Constants.Tools;
import com.mapbox.geojson.Point;
import com.mapbox.turf.TurfMeasurement;

/**
 * Requests high-accuracy updates every 500 ms. A fix is saved to the session only if it is the
 * first one or lies more than 10 m from the last saved fix.
 */
public class CallbackUbication extends LocationCallback {

    private FusedLocationProviderClient fusedLocationClient;
    private final Context ctx;

    /**
     * Zero latitude marks that no position has been stored yet, so the first fix is saved without
     * a distance test.
     */
    private Double lastUserLatitude = 0.0;
    private Double lastUserLongitude = lastUserLatitude;

    public CallbackUbication(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Start location updates
     */
    public void startLocationEvents() {
        // Assigned before the permission check, so stopLocationEvents has a client even when
        // updates were never requested.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Results arrive on the main looper, so onLocationResult and the last-position fields are
        // used from one thread.
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), this, Looper.getMainLooper());
        Constants.isSavingLocation = true;
    }

    protected LocationRequest createLocationRequest() {
        LocationRequest lr = LocationRequest.create();
        lr.setInterval(Constants.DEFAULT_INTERVAL_CALLBACK_IN_MILLISECONDS);
        lr.setFastestInterval(500);
        lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        return lr;
    }

    /**
     * Returns meters between the given point and the last stored one: TurfMeasurement.distance
     * reports kilometers by default, so 0.012 km becomes 12 m. A null latitude yields 0, which
     * never passes the 10 m test.
     */
    private double calculateDistanceOfPoints(Double currentLatitude, Double currentLongitude) {
        double distanceTwoPoints = 0.0;
        if (currentLatitude != null) {

            distanceTwoPoints = TurfMeasurement.distance(
                    Point.fromLngLat(currentLongitude, currentLatitude),
                    Point.fromLngLat(lastUserLongitude, lastUserLatitude));

            distanceTwoPoints = distanceTwoPoints * 1000;
        }

        return distanceTwoPoints;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        if (locationResult != null) {
            // Altitude, accuracy and speed stay 0 when the fix does not carry them.
            double alt = 0;
            double acc = 0;
            double spd = 0;

            if (locationResult.getLastLocation().hasAltitude())
                alt = locationResult.getLastLocation().getAltitude();

            if (locationResult.getLastLocation().hasAccuracy())
                acc = locationResult.getLastLocation().getAccuracy();

            if (locationResult.getLastLocation().hasSpeed())
                spd = locationResult.getLastLocation().getSpeed();

            boolean saved = false;
            if (lastUserLatitude == 0) {
                Tools.setSessionLocation(ctx, locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), alt, acc, spd);
                saved = true;
            } else {
                // Example: from a stored fix, a new one 0.00015 degrees of latitude north (about
                // 16.7 m) is saved, while one about 5 m away is dropped.
                if (calculateDistanceOfPoints(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude()) > 10) {
                    Tools.setSessionLocation(ctx, locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude(), alt, acc, spd);
                    saved = true;
                }
            }

            // Updated only when the fix is saved, so the 10 m is measured from the last stored
            // location rather than between consecutive fixes.
            if (saved) {
                lastUserLatitude = locationResult.getLastLocation().getLatitude();
                lastUserLongitude = locationResult.getLastLocation().getLongitude();
            }
        }
    }

    /**
     * Stop location updates
     */
    public void stopLocationEvents() {
        // fusedLocationClient is null unless startLocationEvents ran first; the flag is cleared
        // even if start returned before requesting updates.
        fusedLocationClient.removeLocationUpdates(this);
        Constants.isSavingLocation = false;
    }
}
