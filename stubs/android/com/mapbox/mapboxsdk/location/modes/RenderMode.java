// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.location.modes;

/** How the user's location is drawn. */
public final class RenderMode {
    public static final int NORMAL = 18;
    public static final int COMPASS = 4;
}
