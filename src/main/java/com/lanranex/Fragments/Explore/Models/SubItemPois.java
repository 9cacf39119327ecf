/*
 * Holds one point of interest as four Strings (id, name, image and map icon name), set by the
 * constructor; being Serializable lets a SubItemGroup holding it be serialized.
 */
package com.lanranex.Fragments.Explore.Models;

import java.io.Serializable;

public class SubItemPois implements Serializable {

    private String id, name, image, nameIconMap;

    public SubItemPois(String id, String name, String image, String nameIconMap) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.nameIconMap = nameIconMap;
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

    public String getNameIconMap() {
        return nameIconMap;
    }
}
