package com.lanranex.Fragments.Map.Models;

/**
 * One search result: a POI, city, country or geocoded place. The feature is kept as GeoJSON
 * text ("" or "{}" when the result has none). The id can be replaced and the distance set after
 * construction; the distance starts at 0.
 */
public class PlacesSearch {

    private String id;
    private final String title;
    private final String description;
    private final double latitude;
    private final double longitude;
    private final String typeSearch;
    private final String category;
    private final String feature;
    private double distance;

    public PlacesSearch(String id, String title, String description, double latitude, double longitude,
                        String typeSearch, String category, String feature) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.typeSearch = typeSearch;
        this.category = category;
        this.feature = feature;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTypeSearch() {
        return typeSearch;
    }

    public String getCategory() {
        return category;
    }

    public String getFeature() {
        return feature;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
