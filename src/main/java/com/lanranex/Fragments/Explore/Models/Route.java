/*
 * Carries the display data of one route: id, name, image, rating, owner name and picture, item
 * count and distance, all fixed by the constructor. Only rating is numeric, while totalItems and
 * distance are kept as text.
 */
package com.lanranex.Fragments.Explore.Models;

import java.io.Serializable;

public class Route implements Serializable  {

    private String id, name, image, ownerRoute, ownerProfilePic, totalItems, distance;
    private float rating;

    /**
     * Rating is the fourth argument; the other seven are Strings, so mixing up their order still
     * compiles.
     */
    public Route( String id, String name, String image, float rating, String ownerRoute, String ownerProfilePic, String totalItems, String distance) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.rating = rating;
        this.ownerRoute = ownerRoute;
        this.ownerProfilePic = ownerProfilePic;
        this.totalItems = totalItems;
        this.distance = distance;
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

    public float getRating() {
        return rating;
    }

    public String getOwnerRoute() {
        return ownerRoute;
    }

    public String getOwnerProfilePic() {
        return ownerProfilePic;
    }

    public String getTotalItems() {
        return totalItems;
    }

    public String getDistance() {
        return distance;
    }
}
