/*
 * A route entry for lists, holding id, name, image, POI count and rating strings, with two mutable
 * fields: the saved flag and the visibility flag. Unlike the item and POI models it implements
 * neither Serializable nor Cloneable.
 */
package com.lanranex.Activities.Map.Models;

public class MapListRoute {
    private final String id;
    private final String name;
    private final String image;
    private final String numPois;
    private final String totalRatings;
    private final String rating;
    /**
     * Boxed and settable, so it may hold null if null is passed in.
     */
    private Boolean saved;
    /**
     * Never set by the constructor; it starts false.
     */
    private boolean visible;

    /**
     * The parameter order puts rating before totalRatings, the reverse of the field order, so
     * arguments must follow this signature.
     */
    public MapListRoute(String id, String name, String image, String numPois, String rating, String totalRatings,
                        Boolean saved) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.numPois = numPois;
        this.totalRatings = totalRatings;
        this.rating = rating;
        this.saved = saved;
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

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getNumPois() {
        return numPois;
    }

    public Boolean getSaved() {
        return saved;
    }

    public String getRating() {
        return rating;
    }

    public String getTotalRatings() {
        return totalRatings;
    }

    public void setSaved(Boolean saved) {
        this.saved = saved;
    }
}
