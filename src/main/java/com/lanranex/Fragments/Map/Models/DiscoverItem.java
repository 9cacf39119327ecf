package com.lanranex.Fragments.Map.Models;

/**
 * Card of the map's discover list. Type 0 is the loading placeholder, 1 a POI and 2 a route.
 * POIs get their position, category and status through the setters after construction; nothing
 * sets the route owner fields, so their getters return null.
 */
public class DiscoverItem {

    private final String id;
    private final String name;
    private final String image;
    private final int type;
    /**
     * Whether the card has already been reported as seen; set true once it is.
     */
    private boolean visible;
    private final boolean promoted;
    private double latitude;
    private double longitude;
    private String poiCategory;
    private String poiCategoryDisplay;
    private String poiStatus;
    private String routeOwnerUserName;
    private String routeOwnerImage;

    public DiscoverItem(String id, String name, String image, int type, boolean visible, boolean promoted) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.type = type;
        this.visible = visible;
        this.promoted = promoted;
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

    public int getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPoiCategory() {
        return poiCategory;
    }

    public void setPoiCategory(String poiCategory) {
        this.poiCategory = poiCategory;
    }

    public String getPoiCategoryDisplay() {
        return poiCategoryDisplay;
    }

    public void setPoiCategoryDisplay(String poiCategoryDisplay) {
        this.poiCategoryDisplay = poiCategoryDisplay;
    }

    public String getPoiStatus() {
        return poiStatus;
    }

    public void setPoiStatus(String poiStatus) {
        this.poiStatus = poiStatus;
    }

    public String getRouteOwnerUserName() {
        return routeOwnerUserName;
    }

    public String getRouteOwnerImage() {
        return routeOwnerImage;
    }
}
