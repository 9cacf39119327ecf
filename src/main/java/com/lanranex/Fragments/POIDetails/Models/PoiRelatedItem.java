package com.lanranex.Fragments.POIDetails.Models;

/**
 * An item related to a POI: type 2 is a place, 3 the loading placeholder, any other a route.
 * The visible flag starts false and records whether the item has been seen in the list.
 */
public class PoiRelatedItem {
    private final String id;
    private final String image;
    private final String name;
    private final String location;
    private final String rating;
    private final int type;
    private final String category;
    private boolean visible;

    public PoiRelatedItem(String id, String image, String name, String location, String rating, int type, String category) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.location = location;
        this.rating = rating;
        this.type = type;
        this.category = category;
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

    public String getLocation() {
        return location;
    }

    public String getRating() {
        return rating;
    }

    public int getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
