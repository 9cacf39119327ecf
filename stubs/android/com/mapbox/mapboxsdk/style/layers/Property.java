// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.style.layers;

/** Constant property values. */
public final class Property {
    public static final String ICON_ANCHOR_BOTTOM = "bottom";
    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";
    public static final String SYMBOL_Z_ORDER_AUTO = "auto";
}
