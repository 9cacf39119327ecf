/*
 * A serializable point-of-interest entry for map lists: fixed descriptive fields, coordinates and
 * boxed visited and saved flags, plus two mutable fields for distance and visibility. Callers fill
 * in distance after construction via setDistance, and clone lets a copy carry its own distance and
 * visibility.
 */
package com.lanranex.Activities.Map.Models;

import java.io.Serializable;

public class MapListPoi implements Serializable, Cloneable {
    private final String id;
    private final String image;
    private final String name;
    private final String rating;
    private final String totalRatings;
    private final String category;
    private final String nameIconMap;
    private final Double latitude;
    private final Double longitude;
    /**
     * Boxed Boolean, so a caller may pass null, and getVisited then returns null too.
     */
    private final Boolean visited;
    private final Boolean saved;
    /**
     * Starts at 0.0 from the constructor rather than null, so getDistance returns a number even
     * before setDistance runs.
     */
    private Double distance;
    /**
     * Defaults to false because the constructor never assigns it.
     */
    private boolean visible;

    public MapListPoi(String id, String image, String name, String rating, String totalRatings, String category,
                      String nameIconMap, Double latitude, Double longitude, Boolean visited, Boolean saved) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.rating = rating;
        this.totalRatings = totalRatings;
        this.category = category;
        this.nameIconMap = nameIconMap;
        this.latitude = latitude;
        this.longitude = longitude;
        this.visited = visited;
        this.saved = saved;
        this.distance = 0.0;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getRating() {
        return rating;
    }

    public String getTotalRatings() {
        return totalRatings;
    }

    public String getCategory() {
        return category;
    }

    public String getNameIconMap() {
        return nameIconMap;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Boolean getVisited() {
        return visited;
    }

    public Boolean getSaved() {
        return saved;
    }

    /**
     * Accepts null, which replaces the 0.0 default and makes getDistance return null.
     */
    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public Double getDistance() {
        return distance;
    }

    /**
     * Shallow copy: Double is immutable, so a later setDistance on the clone leaves the source's
     * distance unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
