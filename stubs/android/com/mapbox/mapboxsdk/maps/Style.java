// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A loaded style: its sources by id, its layers in drawing order (bottom first) and its images by name. */
public class Style {
    private final String uri;
    private final Map<String, GeoJsonSource> sources = new HashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Object> images = new HashMap<>();
    private TransitionOptions transitionOptions;

    Style(Builder builder) {
        this.uri = builder.uri;
    }

    public void addSource(GeoJsonSource source) {
        sources.put(source.getId(), source);
    }

    public GeoJsonSource getSource(String id) {
        return sources.get(id);
    }

    public void addLayer(Layer layer) {
        layers.add(layer);
    }

    /** Puts the layer just below the named one, or on top when there is none. */
    public void addLayerBelow(Layer layer, String below) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                layers.add(i, layer);
                return;
            }
        }
        layers.add(layer);
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public void addImage(String name, Bitmap bitmap) {
        images.put(name, bitmap);
    }

    public void addImage(String name, Drawable drawable) {
        images.put(name, drawable);
    }

    /** The image added under the name, as a bitmap, or null. */
    public Bitmap getImage(String id) {
        Object image = images.get(id);
        if (image instanceof BitmapDrawable) {
            return ((BitmapDrawable) image).getBitmap();
        } else if (image instanceof Drawable) {
            Drawable drawable = (Drawable) image;
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        }
        return (Bitmap) image;
    }

    public void setTransition(TransitionOptions transition) {
        this.transitionOptions = transition;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
