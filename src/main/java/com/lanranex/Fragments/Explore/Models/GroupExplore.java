/*
 * Holds the data for one group on the explore screen: identifiers, display texts, design and
 * grouping codes, a related item and a raw list of sub-items. Every value is passed once to the
 * constructor and read back through getters, and there are no setters. Being Serializable lets it
 * be written out whole, but every object placed in the sub-item list must then be serializable
 * too, or writing it throws NotSerializableException.
 */
package com.lanranex.Fragments.Explore.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupExplore implements Serializable {

    private int id, seedRandomOrder, mainDesign;
    private String subtitle, itemType, infoType, subGroup, designGroup,
            infoExtraType, idRelated, nameRelated, mainGroup, imageRelated, nameIcon, countItems, title;
    /**
     * Raw ArrayList: elements come back as Object, so callers must cast them to whatever type they
     * stored.
     */
    private ArrayList listSubitems;

    /**
     * Argument order differs from field order: mainDesign is the seventh argument and
     * seedRandomOrder the sixteenth, and neighbouring String arguments can be swapped without any
     * compile error.
     */
    public GroupExplore( int id, String title, String subtitle, String itemType, String infoType, String mainGroup,
                         int mainDesign, String subGroup, String designGroup, String nameIcon, String infoExtraType,
                         String idRelated, String nameRelated, String imageRelated, String countItems, int seedRandomOrder,
                         ArrayList listSubitems) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.itemType = itemType;
        this.infoType = infoType;
        this.mainGroup = mainGroup;
        this.mainDesign = mainDesign;
        this.subGroup = subGroup;
        this.designGroup = designGroup;
        this.nameIcon = nameIcon;
        this.infoExtraType = infoExtraType;
        this.idRelated = idRelated;
        this.nameRelated = nameRelated;
        this.imageRelated = imageRelated;
        this.countItems = countItems;
        this.seedRandomOrder = seedRandomOrder;
        this.listSubitems = listSubitems;
    }

    public int getId() {
        return id;
    }

    public String getTitle() { return title; }

    public String getSubtitle() {
        return subtitle;
    }

    public String getItemType() {
        return itemType;
    }

    public String getInfoType() {
        return infoType;
    }

    public String getMainGroup() {
        return mainGroup;
    }

    public String getSubGroup() {
        return subGroup;
    }

    public String getDesignGroup() {
        return designGroup;
    }

    public String getInfoExtraType() {
        return infoExtraType;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public ArrayList getListSubitems() {
        return listSubitems;
    }

    public int getMainDesign() {
        return mainDesign;
    }

    public String getNameIcon() {
        return nameIcon;
    }

    public String getCountItems() {
        return countItems;
    }

    public String getImageRelated() {
        return imageRelated;
    }

    public String getIdRelated() {
        return idRelated;
    }

    public int getSeedRandomOrder() {
        return seedRandomOrder;
    }
}
