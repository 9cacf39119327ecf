// Stand-in for the Mapbox Maps SDK for Android (no registry serves it); draws no map.
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

/** A latitude/longitude aligned rectangle. */
public class LatLngBounds {
    private final double latitudeNorth;
    private final double latitudeSouth;
    private final double longitudeEast;
    private final double longitudeWest;

    LatLngBounds(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        this.latitudeNorth = northLatitude;
        this.longitudeEast = eastLongitude;
        this.latitudeSouth = southLatitude;
        this.longitudeWest = westLongitude;
    }

    public LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public double getLatNorth() {
        return latitudeNorth;
    }

    public double getLatSouth() {
        return latitudeSouth;
    }

    public double getLonEast() {
        return longitudeEast;
    }

    public double getLonWest() {
        return longitudeWest;
    }

    /** The overlap of both boxes, or null when they do not overlap. */
    public LatLngBounds intersect(LatLngBounds box) {
        return intersect(box.getLatNorth(), box.getLonEast(), box.getLatSouth(), box.getLonWest());
    }

    /** The overlap with the given box, or null when they do not overlap. */
    public LatLngBounds intersect(double northLatitude, double eastLongitude, double southLatitude, double westLongitude) {
        double north = Math.min(latitudeNorth, northLatitude);
        double south = Math.max(latitudeSouth, southLatitude);
        double east = Math.min(longitudeEast, eastLongitude);
        double west = Math.max(longitudeWest, westLongitude);
        if (north < south || east < west) {
            return null;
        }
        return new LatLngBounds(north, east, south, west);
    }

    @Override
    public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    /** Builds the smallest box holding every included point. */
    public static final class Builder {
        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder include(LatLng latLng) {
            latLngList.add(latLng);
            return this;
        }

        /**
         * With no points, this stub returns north -90, south 90, east -180 and west 180, and with
         * one point it returns a zero-size box. Mapbox's builder throws for fewer than two points
         * instead.
         */
        public LatLngBounds build() {
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng latLng : latLngList) {
                north = Math.max(north, latLng.getLatitude());
                south = Math.min(south, latLng.getLatitude());
                east = Math.max(east, latLng.getLongitude());
                west = Math.min(west, latLng.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
