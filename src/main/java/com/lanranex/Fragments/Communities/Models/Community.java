/*
 * An immutable holder: the constructor stores the four values it is given, and each getter returns
 * one of them unchanged, with no checks, so null names or images pass through as given.
 */
package com.lanranex.Fragments.Communities.Models;

/**
 * Row model for one community the user belongs to.
 */
public class Community {
    private final int id;
    private final String name;
    private final String image;
    private final String location;

    public Community(int id, String name, String image, String location) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLocation() {
        return location;
    }
}
