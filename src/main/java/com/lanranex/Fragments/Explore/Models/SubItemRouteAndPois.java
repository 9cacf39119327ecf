package com.lanranex.Fragments.Explore.Models;

import java.io.Serializable;

/**
 * Item of an explore map group: a POI (type 1) or a route (any other type). POIs get their
 * category and status through the setters, routes their owner's name and picture. Serializable so
 * that it can be serialized as part of a GroupExplore.
 */
public class SubItemRouteAndPois implements Serializable {

    private final String id, name, image;
    private final int type;
    private String poiCategory, poiStatus, routeOwnerUserName, routeOwnerImage;

    public SubItemRouteAndPois(String id, String name, String image, int type) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.type = type;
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

    public String getPoiCategory() {
        return poiCategory;
    }

    public void setPoiCategory(String poiCategory) {
        this.poiCategory = poiCategory;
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

    public void setRouteOwnerUserName(String routeOwnerUserName) {
        this.routeOwnerUserName = routeOwnerUserName;
    }

    public String getRouteOwnerImage() {
        return routeOwnerImage;
    }

    public void setRouteOwnerImage(String routeOwnerImage) {
        this.routeOwnerImage = routeOwnerImage;
    }
}
