// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.location;

/** Told when the camera has moved to the user's location after a camera mode change. */
public interface OnLocationCameraTransitionListener {
    void onLocationCameraTransitionFinished(int cameraMode);

    void onLocationCameraTransitionCanceled(int cameraMode);
}
