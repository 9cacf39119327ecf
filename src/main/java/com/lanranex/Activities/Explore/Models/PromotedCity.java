/*
 * Immutable holder for a promoted city, set once through the constructor: an id, a display name,
 * an item count kept as text rather than a number, and the promoted points of interest attached to
 * it.
 */
package com.lanranex.Activities.Explore.Models;

import java.util.ArrayList;

public class PromotedCity {

    private String id;
    private String name;
    private String countItems;
    private ArrayList<PromotedPoi> pois;

    public PromotedCity(String id, String name, String countItems, ArrayList<PromotedPoi> pois) {
        this.id = id;
        this.name = name;
        this.countItems = countItems;
        this.pois = pois;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountItems() {
        return countItems;
    }

    /**
     * Returns the stored list object itself, so changes made through it are seen by this object.
     */
    public ArrayList<PromotedPoi> getPois() {
        return pois;
    }

}
