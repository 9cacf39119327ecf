// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.geojson.CoordinateContainer;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map model: camera, style, listeners and hit-testing. Camera updates apply at once; the
 * move-started listeners run at once, the move and idle listeners on the main looper (for an
 * animated update once its duration has passed, when the camera would come to rest).
 */
public final class MapboxMap {
    private static final double MAX_ZOOM = 25.5;
    private static final float HIT_RADIUS_DP = 20;
    private final MapView mapView;
    private final UiSettings uiSettings;
    private final Projection projection;
    private final LocationComponent locationComponent;
    private final List<OnCameraMoveStartedListener> onCameraMoveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> onCameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> onCameraIdleListeners = new ArrayList<>();
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private Style style;

    MapboxMap(MapView mapView, UiSettings uiSettings) {
        this.mapView = mapView;
        this.uiSettings = uiSettings;
        this.projection = new Projection(this, mapView);
        this.locationComponent = new LocationComponent(this);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, 0);
    }

    private void moveCamera(CameraUpdate update, long durationMs) {
        CameraPosition position = update.getCameraPosition(this);
        cameraPosition = new CameraPosition(position.target,
                Math.max(0, Math.min(MAX_ZOOM, position.zoom)), position.tilt, position.bearing);
        uiSettings.update(cameraPosition.bearing);
        for (OnCameraMoveStartedListener listener : new ArrayList<>(onCameraMoveStartedListeners)) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        // The move and idle listeners run once each per update, after the delay; the Mapbox SDK
        // calls the move listener repeatedly while an animated camera is moving.
        mapView.postUnlessDestroyed(durationMs, () -> {
            for (OnCameraMoveListener listener : new ArrayList<>(onCameraMoveListeners)) {
                listener.onCameraMove();
            }
            for (OnCameraIdleListener listener : new ArrayList<>(onCameraIdleListeners)) {
                listener.onCameraIdle();
            }
        });
    }

    /** Applied at once, like moveCamera; the move and idle listeners run when the duration has passed. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update, Math.max(0, durationMs));
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double[] northWest = Projection.project(new LatLng(bounds.getLatNorth(), bounds.getLonWest()), 1);
        double[] southEast = Projection.project(new LatLng(bounds.getLatSouth(), bounds.getLonEast()), 1);
        double worldSize = projection.worldSize(0);
        double width = Math.max(1, mapView.getWidth() - padding[0] - padding[2]);
        double height = Math.max(1, mapView.getHeight() - padding[1] - padding[3]);
        double scale = Math.min(width / ((southEast[0] - northWest[0]) * worldSize), height / ((southEast[1] - northWest[1]) * worldSize));
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        LatLng target = Projection.unproject((northWest[0] + southEast[0]) / 2, (northWest[1] + southEast[1]) / 2, 1);
        return new CameraPosition(target, zoom, cameraPosition.tilt, cameraPosition.bearing);
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return style;
    }

    /** Loads the style and calls back with it on the main looper. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        style = null;
        // The URI is only stored and nothing is fetched, so the style starts with no sources,
        // layers or images, unlike the Mapbox SDK, which loads them from the URI.
        Style loading = new Style(builder);
        mapView.postUnlessDestroyed(() -> {
            style = loading;
            callback.onStyleLoaded(loading);
        });
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListeners.add(listener);
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    /** A tap: listeners run in order until one returns true. */
    void notifyOnMapClick(PointF tapPoint) {
        LatLng point = projection.fromScreenLocation(tapPoint);
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            if (listener.onMapClick(point)) {
                return;
            }
        }
    }

    /**
     * Copies of the features of the named layers (all layers when none is named), topmost layer
     * first, that pass the layer's filter and lie at the point: points within a few dp of it,
     * other geometries when their screen bounding box, widened by as much, holds it.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        List<Layer> layers = new ArrayList<>(style.getLayers());
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            // Only layers whose source is a GeoJsonSource added to the style are searched; the
            // Mapbox SDK queries every rendered layer and matches drawn shapes rather than a
            // widened bounding box.
            GeoJsonSource source = style.getSource(layer.getSourceId());
            if (source == null || (layerIds != null && layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId()))) {
                continue;
            }
            for (Feature feature : source.querySourceFeatures(layer.getFilter())) {
                List<Point> points = new ArrayList<>();
                collectPoints(feature.geometry(), points);
                float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
                for (Point point : points) {
                    PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    left = Math.min(left, screen.x);
                    top = Math.min(top, screen.y);
                    right = Math.max(right, screen.x);
                    bottom = Math.max(bottom, screen.y);
                }
                if (!points.isEmpty() && coordinates.x >= left - radius && coordinates.x <= right + radius
                        && coordinates.y >= top - radius && coordinates.y <= bottom + radius) {
                    features.add(Feature.fromJson(feature.toJson()));
                }
            }
        }
        return features;
    }

    private static void collectPoints(Object coordinates, List<Point> points) {
        if (coordinates instanceof Point) {
            points.add((Point) coordinates);
        } else if (coordinates instanceof GeometryCollection) {
            for (Geometry geometry : ((GeometryCollection) coordinates).geometries()) {
                collectPoints(geometry, points);
            }
        } else if (coordinates instanceof CoordinateContainer) {
            collectPoints(((CoordinateContainer<?>) coordinates).coordinates(), points);
        } else if (coordinates instanceof List) {
            for (Object item : (List<?>) coordinates) {
                collectPoints(item, points);
            }
        }
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }
}
