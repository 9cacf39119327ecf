// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * The user's location on the map: keeps the latest location (forced by the app, or from the
 * default location engine when the activation options ask for it) and, in a tracking camera mode,
 * moves the camera to it.
 */
public final class LocationComponent {
    private final MapboxMap mapboxMap;
    private final LocationEngineCallback<LocationEngineResult> locationEngineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            forceLocationUpdate(result.getLastLocation());
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };
    private LocationEngine locationEngine;
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        if (activationOptions.useDefaultLocationEngine()) {
            locationEngine = LocationEngineProvider.getBestLocationEngine(activationOptions.context());
        }
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    /** Enabling starts the default location engine, if any; disabling stops it. */
    public void setLocationComponentEnabled(boolean isEnabled) {
        enabled = isEnabled;
        if (locationEngine == null) {
            return;
        }
        if (isEnabled) {
            try {
                locationEngine.getLastLocation(locationEngineCallback);
                locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000)
                        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY).build(), locationEngineCallback, Looper.getMainLooper());
            } catch (SecurityException ignored) {
                // No location permission: the component shows no location.
            }
        } else {
            locationEngine.removeLocationUpdates(locationEngineCallback);
        }
    }

    public void setCameraMode(int cameraMode) {
        setCameraMode(cameraMode, 750, null, null, null, null);
    }

    /** Switching to a tracking mode moves the camera to the last location (with zoom, bearing and tilt if given). */
    public void setCameraMode(int cameraMode, long transitionDuration, Double zoom, Double bearing, Double tilt,
                              OnLocationCameraTransitionListener transitionListener) {
        this.cameraMode = cameraMode;
        if (cameraMode != CameraMode.NONE && lastLocation != null) {
            CameraPosition.Builder builder = new CameraPosition.Builder()
                    .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            if (zoom != null) {
                builder.zoom(zoom);
            }
            if (bearing != null) {
                builder.bearing(bearing);
            }
            if (tilt != null) {
                builder.tilt(tilt);
            }
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()), (int) transitionDuration);
        }
        if (transitionListener != null) {
            transitionListener.onLocationCameraTransitionFinished(cameraMode);
        }
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /** Takes the location as the user's; a tracking camera follows it while the component is enabled. */
    public void forceLocationUpdate(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        if (enabled && cameraMode != CameraMode.NONE) {
            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude())).build()));
        }
    }
}
