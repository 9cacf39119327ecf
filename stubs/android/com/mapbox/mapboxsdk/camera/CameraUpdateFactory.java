// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/** Builds the camera updates the app uses. */
public final class CameraUpdateFactory {

    /** Unset fields of the position keep the current camera's values. */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return mapboxMap -> {
            CameraPosition current = mapboxMap.getCameraPosition();
            return new CameraPosition(
                    cameraPosition.target != null ? cameraPosition.target : current.target,
                    cameraPosition.zoom != -1 ? cameraPosition.zoom : current.zoom,
                    cameraPosition.tilt != -1 ? cameraPosition.tilt : current.tilt,
                    cameraPosition.bearing != -1 ? cameraPosition.bearing : current.bearing);
        };
    }

    /** Fits the bounds in the view, leaving padding pixels on every side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds, new int[]{padding, padding, padding, padding});
    }
}
