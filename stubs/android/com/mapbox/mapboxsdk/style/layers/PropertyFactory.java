// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import java.util.Locale;

/** Builds the layer property values the app sets. */
public class PropertyFactory {

    public static PropertyValue<String> fillColor(int value) {
        return new PropertyValue<>("fill-color", colorToRgbaString(value));
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }

    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", colorToRgbaString(value));
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Float> lineGapWidth(Float value) {
        return new PropertyValue<>("line-gap-width", value);
    }

    public static PropertyValue<Expression> symbolSortKey(Expression value) {
        return new PropertyValue<>("symbol-sort-key", value);
    }

    public static PropertyValue<String> symbolZOrder(String value) {
        return new PropertyValue<>("symbol-z-order", value);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Expression> iconIgnorePlacement(Expression value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconSize(Expression value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Float> iconPadding(Float value) {
        return new PropertyValue<>("icon-padding", value);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return new PropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Float> iconOpacity(Float value) {
        return new PropertyValue<>("icon-opacity", value);
    }

    public static PropertyValue<Float[]> iconTranslate(Float[] value) {
        return new PropertyValue<>("icon-translate", value);
    }

    /** A colour int as "rgba(r, g, b, a)". */
    private static String colorToRgbaString(int color) {
        // Alpha is printed as a float's own text, so 0xFFFF0000 gives rgba(255, 0, 0, 1.0) and an
        // alpha byte of 0x80 gives 0.5019608; the SDK rounds alpha to at most three decimals,
        // giving 1 and 0.502.
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                ((color >> 24) & 0xFF) / 255f);
    }
}
