/*
 * Holds one destination's id, name and location as strings, set once in the constructor and read
 * back only through getters, since no setters exist.
 */
package com.lanranex.Fragments.Activities.Models;

public class Destination {
    private String id;
    private String nameDestination;
    private String location;

    public Destination(String id, String nameDestination, String location) {
        this.id = id;
        this.nameDestination = nameDestination;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getNameDestination() {
        return nameDestination;
    }

    public String getLocation() {
        return location;
    }
}
