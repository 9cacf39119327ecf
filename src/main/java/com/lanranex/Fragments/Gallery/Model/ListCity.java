/*
 * Holds one city entry for a gallery list: its identifiers, display name, image reference and
 * visited and total point-of-interest counts, all fixed at construction, plus a visibility flag
 * that callers toggle afterwards.
 */
package com.lanranex.Fragments.Gallery.Model;

public class ListCity {
    private final String idCity;
    private final String nameCity;
    private final String imageCity;
    private final String idCountry;

    /**
     * Both counts are kept as strings exactly as passed in, so any arithmetic or comparison on
     * them needs parsing first.
     */
    private final String numVisitedPois;
    private final String numTotalPois;

    /**
     * Not set by the constructor, so every new instance starts with visible false until setVisible
     * is called.
     */
    private boolean visible;
    public ListCity(String idCity, String nameCity, String imageCity, String idCountry, String numVisitedPois, String numTotalPois) {
        this.idCity = idCity;
        this.nameCity = nameCity;
        this.imageCity = imageCity;
        this.idCountry = idCountry;
        this.numVisitedPois = numVisitedPois;
        this.numTotalPois = numTotalPois;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getId() {
        return idCity;
    }

    public String getImage() {
        return imageCity;
    }

    public String getName() {
        return nameCity;
    }

    public String getIdCountry() {
        return idCountry;
    }
    public String getNumVisitedPois() {
        return numVisitedPois;
    }
    public String getNumTotalPois() {
        return numTotalPois;
    }
}
