/*
 * A plain holder with no logic. The constructor copies its thirteen arguments into fields, and
 * every getter hands back its field as stored, so whatever text a caller passed for the rating, or
 * whatever Feature object, comes back exactly as given. Callers that share one instance share its
 * three mutable values, so a change made through one reference is seen through every other.
 */
package com.lanranex.Fragments.Map.Models;

import com.mapbox.geojson.Feature;

/**
 * Data for one POI card on the map. Rating and rating count stay as the Strings passed in; the
 * distance is in metres. The icon name, the animated flag and the community flag can change after
 * construction; animated and inRouteCommunity start false.
 */
public class POIMap {

    private final String id;
    private final String title;
    private final String image;
    private final String category;
    private final String rating;
    private final String totalRatings;
    private final double latitude;
    private final double longitude;
    private final double distance;
    /**
     * This is the only String field without final, and it is changed through setNameIconMap,
     * unlike the other text fields.
     */
    private String nameIconMap;
    private final String type;
    /**
     * The Mapbox GeoJSON feature tied to this POI, kept as given.
     */
    private final Feature feature;
    private final boolean promoted;
    /**
     * The explicit false matches Java's default, so a new POI is never animated until
     * setAnimated(true) is called.
     */
    private boolean animated = false;
    private boolean inRouteCommunity = false;

    /**
     * Arguments are positional and several share a type: latitude, longitude and distance are all
     * doubles, and most of the rest are Strings. Swapping two of them still compiles, so the order
     * at each call site is the only guard.
     */
    public POIMap(String id, String title, String image, String category, String rating, String totalRatings,
                  double latitude, double longitude, double distance, String nameIconMap, String type,
                  Feature feature, boolean promoted) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.category = category;
        this.rating = rating;
        this.totalRatings = totalRatings;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
        this.nameIconMap = nameIconMap;
        this.type = type;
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

    public String getCategory() {
        return category;
    }

    public String getRating() {
        return rating;
    }

    public String getTotalRatings() {
        return totalRatings;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public String getNameIconMap() {
        return nameIconMap;
    }

    public void setNameIconMap(String nameIconMap) {
        this.nameIconMap = nameIconMap;
    }

    public String getType() {
        return type;
    }

    public Feature getFeature() {
        return feature;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isInRouteCommunity() {
        return inRouteCommunity;
    }

    public void setInRouteCommunity(boolean inRouteCommunity) {
        this.inRouteCommunity = inRouteCommunity;
    }
}
