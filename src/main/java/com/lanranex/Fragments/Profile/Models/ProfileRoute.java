/*
 * Holds one route's display data as strings and flags, and implements Serializable so instances
 * can be written with Java serialization. The id and owner fields are fixed at construction, while
 * name, image, visited percentage, rating and visibility can change afterwards through setters.
 */
package com.lanranex.Fragments.Profile.Models;

import java.io.Serializable;

public class ProfileRoute implements Serializable {

    private final String id;
    private String name;
    private String image;
    private String percentageVisited;
    private final String usernameOwner;
    private final String imageOwner;
    /**
     * Not a constructor argument, so every route starts hidden until setVisible(true) is called.
     */
    private boolean visible = false;
    /**
     * The constructor does not set this, so getRating returns null until setRating is called.
     */
    private String rating;
    private boolean promoted;
    /**
     * Like promoted, these have no setters and keep the values given to the constructor.
     */
    private String distance, numItems;

    public ProfileRoute(String id, String name, String image, String percentageVisited, String usernameOwner, String imageOwner, boolean promoted, String distance, String numItems) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.percentageVisited = percentageVisited;
        this.usernameOwner = usernameOwner;
        this.imageOwner = imageOwner;
        this.promoted = promoted;
        this.distance = distance;
        this.numItems = numItems;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    /**
     * Returned exactly as stored; nothing here parses it as a number or checks its range.
     */
    public String getPercentageVisited() {
        return percentageVisited;
    }

    public String getUsernameOwner() {
        return usernameOwner;
    }

    public String getImageOwner() {
        return imageOwner;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPercentageVisited(String percentageVisited) {
        this.percentageVisited = percentageVisited;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating() {
        return rating;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public String getDistance() {
        return distance;
    }

    public String getNumItems() {
        return numItems;
    }
}
