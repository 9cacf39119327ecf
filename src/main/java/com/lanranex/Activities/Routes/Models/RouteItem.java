/*
 * Holds one entry of a route listing as a serializable bean. The constructor fixes the identity
 * and placement values (id, idPoi, idType, nameIcon, location), which have no setters. Name,
 * image, visibility, the three flags and the folder counters stay mutable for later updates. Only
 * selected gets a default (false); category, visited, saved and both folder counts are null until
 * their setters run.
 */
package com.lanranex.Activities.Routes.Models;

import java.io.Serializable;

/**
 * Implements Serializable, so every field type here (String, boolean, Boolean, Integer) must stay
 * serializable; a field of a non-serializable type would make writing the object throw
 * NotSerializableException.
 */
public class RouteItem implements Serializable {
    private final String id;
    private final String idPoi;
    private final String nameIcon;
    private final String idType;
    private final String location;
    private boolean visible;
    private String name;
    private String image;
    private String category;
    /**
     * Boxed, so these flags can be null; of the three only selected is set in the constructor, so
     * getVisited() and getSaved() return null until set, and unboxing them into a boolean throws
     * NullPointerException.
     */
    private Boolean selected;
    private Boolean visited;
    private Boolean saved;
    /**
     * Null until setNumItemsFolder is called, and the same holds for the visited count below;
     * callers doing arithmetic on either must check for null first.
     */
    private Integer numItemsFolder;
    private Integer numItemsVisitedFolder;

    public RouteItem(String id, String idPoi, String name, String idType, String image, String nameIcon, String location, boolean visible) {
        this.id = id;
        this.idPoi = idPoi;
        this.name = name;
        this.idType = idType;
        this.image = image;
        this.selected = false;
        this.nameIcon = nameIcon;
        this.location = location;
        this.visible = visible;
    }

    public Integer getNumItemsFolder() {
        return numItemsFolder;
    }

    public void setNumItemsFolder(Integer numItemsFolder) {
        this.numItemsFolder = numItemsFolder;
    }

    public Integer getNumItemsVisitedFolder() {
        return numItemsVisitedFolder;
    }

    public void setNumItemsVisitedFolder(Integer numItemsVisitedFolder) {
        this.numItemsVisitedFolder = numItemsVisitedFolder;
    }

    public String getId() {
        return id;
    }

    public String getIdPoi() {
        return idPoi;
    }

    public String getName() {
        return name;
    }

    public String getIdType() {
        return idType;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setVisited(Boolean visited) {
        this.visited = visited;
    }

    public void setSaved(Boolean saved) {
        this.saved = saved;
    }

    public Boolean getVisited() {
        return visited;
    }

    public Boolean getSaved() {
        return saved;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public String getNameIcon() {
        return nameIcon;
    }

    public String getLocation() {
        return location;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
