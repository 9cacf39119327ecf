// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Gesture and compass settings. The compass shows only while enabled and not facing north. */
public final class UiSettings {
    private final ImageView compassView;
    private boolean allGesturesEnabled = true;
    private boolean compassEnabled = true;

    UiSettings(ImageView compassView) {
        this.compassView = compassView;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
        update(-compassView.getRotation());
    }

    public void setCompassImage(Drawable compass) {
        compassView.setImageDrawable(compass);
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) compassView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        compassView.setLayoutParams(params);
    }

    /** Turns the compass to the camera bearing. */
    void update(double bearing) {
        compassView.setRotation((float) -bearing);
        compassView.setVisibility(compassEnabled && bearing != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
