/*
 * Immutable snapshot of an item's id, name, image and its visited and saved flags, all fixed by
 * the constructor with no setters. The Boolean flags keep whatever is passed, including null, so
 * readers must handle a null getVisited() or getSaved().
 */
package com.lanranex.Activities.Routes.Models;

public class RouteStatusItem {
    private final String id;
    private final String name;
    private final String image;
    private final Boolean visited;
    private final Boolean saved;

    public RouteStatusItem(String id, String name, String image, Boolean visited, Boolean saved) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.visited = visited;
        this.saved = saved;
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

    public Boolean getVisited() {
        return visited;
    }

    public Boolean getSaved() {
        return saved;
    }
}
