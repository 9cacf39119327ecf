// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

/** Look of the user's location (accuracy circle alpha and colour). */
public class LocationComponentOptions {
    private final float accuracyAlpha;
    private final int accuracyColor;

    private LocationComponentOptions(Builder builder) {
        this.accuracyAlpha = builder.accuracyAlpha;
        this.accuracyColor = builder.accuracyColor;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private float accuracyAlpha = 0.15f;
        private int accuracyColor = 0xFF4A90E2;

        public Builder accuracyAlpha(float accuracyAlpha) {
            this.accuracyAlpha = accuracyAlpha;
            return this;
        }

        public Builder accuracyColor(int accuracyColor) {
            this.accuracyColor = accuracyColor;
            return this;
        }

        public LocationComponentOptions build() {
            return new LocationComponentOptions(this);
        }
    }
}
