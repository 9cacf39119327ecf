package com.lanranex.Fragments.Gallery.Model;

/**
 * Row model for one country. Only the visible flag can change after construction, and it starts
 * out false.
 */
public class ListCountry {
    private final String idCountry;
    private final String nameCountry;
    private final String imageCountry;

    private boolean visible;

    public ListCountry(String idCountry, String nameCountry, String imageCountry) {
        this.idCountry = idCountry;
        this.nameCountry = nameCountry;
        this.imageCountry = imageCountry;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getId() {
        return idCountry;
    }

    public String getName() {
        return nameCountry;
    }

    public String getImage() {
        return imageCountry;
    }
}
