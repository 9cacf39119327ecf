/*
 * Groups a list of points of interest under one entry with an id, a name, an image and a total,
 * all set once through the constructor.
 */
package com.lanranex.Fragments.Explore.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class SubItemGroup implements Serializable {

    private String id, name, image, total;
    private ArrayList<SubItemPois> listSubItemsPois;

    public SubItemGroup(String id, String name, String image, String total, ArrayList<SubItemPois> listSubItemsPois) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.total = total;
        this.listSubItemsPois = listSubItemsPois;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<SubItemPois> getListSubItemsPois() {
        return listSubItemsPois;
    }

    /**
     * total is a separate String, not derived from the list, so it can differ from the list's
     * size.
     */
    public String getTotal() {
        return total;
    }

    public String getImage() {
        return image;
    }
}
