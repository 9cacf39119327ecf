/*
 * An immutable, serializable value holder for one map list entry: it carries identity, display
 * text, rating strings, coordinates, visited and saved flags, owner details and an int type. Only
 * the visible flag can change after construction. Clone produces a field-by-field copy, so a copy
 * can take its own visibility without affecting the source.
 */
package com.lanranex.Activities.Map.Models;

import java.io.Serializable;

public class MapListItem implements Serializable, Cloneable {
    private final String id;
    private final String image;
    private final String name;
    private final String rating;
    private final String totalRatings;
    private final String category;
    private final String nameIconMap;
    private final Double latitude;
    private final Double longitude;
    private final boolean visited;
    private final boolean saved;
    private final String totalPois;
    private final String ownerImage;
    private final String ownerLevel;
    private final String ownerName;
    /**
     * Stored as given; no shown code limits its range.
     */
    private final int type;
    /**
     * Not set by the constructor, so every new item starts with visible false until setVisible is
     * called.
     */
    private boolean visible;

    /**
     * Takes all sixteen values positionally in field order, so a caller that swaps two same-typed
     * String arguments, such as rating and totalRatings, compiles but stores them in the wrong
     * fields.
     */
    public MapListItem(String id, String image, String name, String rating, String totalRatings, String category,
                       String nameIconMap, Double latitude, Double longitude, boolean visited, boolean saved,
                       String totalPois, String ownerImage, String ownerLevel, String ownerName, int type) {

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
        this.totalPois = totalPois;
        this.ownerImage = ownerImage;
        this.ownerLevel = ownerLevel;
        this.ownerName = ownerName;
        this.type = type;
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

    /**
     * The primitive flag is autoboxed, so this never returns null, unlike the nullable Double
     * coordinates.
     */
    public Boolean getVisited() {
        return visited;
    }

    public Boolean getSaved() {
        return saved;
    }

    public int getType() {
        return type;
    }

    public String getTotalPois() {
        return totalPois;
    }

    public String getOwnerImage() {
        return ownerImage;
    }

    public String getOwnerLevel() {
        return ownerLevel;
    }

    public String getOwnerName() {
        return ownerName;
    }


    /**
     * Object.clone copies each field reference, so a clone shares its Strings and Doubles with the
     * source while holding a separate visible flag.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
