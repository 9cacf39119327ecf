package com.lanranex.Fragments.Map.Models;

import com.mapbox.geojson.Feature;

/**
 * Only fromCommunity can change after construction.
 */
public class RouteMap {

    private final String id;
    private final String title;
    private final String image;
    /**
     * Ratings count, average, distance and item count are stored as strings, so this class does no
     * parsing or number formatting.
     */
    private final String totalRatings;
    private final String avgRatings;
    private final double latitude;
    private final double longitude;
    private final String ownerRoute;
    private final String imageOwnerRoute;
    private final String distance;
    private final String numItemsRoute;
    private final boolean propertyRoute;
    /**
     * Mapbox GeoJSON Feature kept alongside the plain fields for the same route.
     */
    private final Feature feature;
    private final boolean promoted;
    /**
     * False unless setFromCommunity is called after construction.
     */
    private boolean fromCommunity = false;

    /**
     * propertyRoute is a boxed Boolean unboxed into a primitive field, so it must not be null or
     * this constructor throws NullPointerException.
     */
    public RouteMap(String id, String title, String image, String totalRatings, String avgRatings, double latitude,
                    double longitude, String ownerRoute, String imageOwnerRoute, String distance, String numItemsRoute,
                    Boolean propertyRoute, Feature feature, boolean promoted) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.totalRatings = totalRatings;
        this.avgRatings = avgRatings;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ownerRoute = ownerRoute;
        this.imageOwnerRoute = imageOwnerRoute;
        this.distance = distance;
        this.numItemsRoute = numItemsRoute;
        this.propertyRoute = propertyRoute;
        this.feature = feature;
        this.promoted = promoted;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getTotalRatings() {
        return totalRatings;
    }

    public String getAvgRatings() {
        return avgRatings;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getOwnerRoute() {
        return ownerRoute;
    }

    public String getImageOwnerRoute() {
        return imageOwnerRoute;
    }

    public String getDistance() {
        return distance;
    }

    public String getNumItemsRoute() {
        return numItemsRoute;
    }

    public boolean isPropertyRoute() {
        return propertyRoute;
    }

    public Feature getFeature() {
        return feature;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean isFromCommunity() {
        return fromCommunity;
    }

    public void setFromCommunity(boolean fromCommunity) {
        this.fromCommunity = fromCommunity;
    }
}
