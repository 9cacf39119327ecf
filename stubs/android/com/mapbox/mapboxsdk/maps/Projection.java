// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Web-Mercator conversion between LatLng and view pixels for the current camera (target at the
 * view centre, bearing turns the map; tilt is not drawn). The world is 512 dp wide at zoom 0.
 */
public class Projection {
    static final double TILE_SIZE = 512;
    private static final double MAX_LATITUDE = 85.051128779806;
    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double[] center = project(camera.target, worldSize);
        double[] point = project(location, worldSize);
        double dx = point[0] - center[0];
        double dy = point[1] - center[1];
        double bearing = Math.toRadians(camera.bearing);
        return new PointF((float) (mapView.getWidth() / 2.0 + dx * Math.cos(bearing) + dy * Math.sin(bearing)),
                (float) (mapView.getHeight() / 2.0 - dx * Math.sin(bearing) + dy * Math.cos(bearing)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double[] center = project(camera.target, worldSize);
        double sx = point.x - mapView.getWidth() / 2.0;
        double sy = point.y - mapView.getHeight() / 2.0;
        double bearing = Math.toRadians(camera.bearing);
        return unproject(center[0] + sx * Math.cos(bearing) - sy * Math.sin(bearing),
                center[1] + sx * Math.sin(bearing) + sy * Math.cos(bearing), worldSize);
    }

    /** The bounds of the four view corners. */
    public VisibleRegion getVisibleRegion() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(fromScreenLocation(new PointF(0, 0)))
                .include(fromScreenLocation(new PointF(width, 0)))
                .include(fromScreenLocation(new PointF(0, height)))
                .include(fromScreenLocation(new PointF(width, height)))
                .build();
        return new VisibleRegion(bounds);
    }

    double worldSize(double zoom) {
        return TILE_SIZE * Math.pow(2, zoom) * mapView.getResources().getDisplayMetrics().density;
    }

    /** World pixel coordinates (x east, y south) of a location in a world of the given size. */
    static double[] project(LatLng location, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, location.getLatitude()))));
        return new double[]{(location.getLongitude() + 180) / 360 * worldSize,
                (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize};
    }

    static LatLng unproject(double x, double y, double worldSize) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))), x / worldSize * 360 - 180);
    }
}
