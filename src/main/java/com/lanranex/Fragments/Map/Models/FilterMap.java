/*
 * Holds one selectable map filter: a value for the database side, a display label, a filter type
 * and a selected flag, which is the only field that can change after construction. It implements
 * Serializable, so instances can travel in a Bundle or Intent extra.
 */
package com.lanranex.Fragments.Map.Models;

import java.io.Serializable;

public class FilterMap implements Serializable {
    private final String nameDB;
    private final String nameDislay;
    private boolean selected;
    private final Integer typeFilter;

    public FilterMap(String nameDB, String nameDislay, Integer typeFilter, boolean selected) {
        this.nameDB = nameDB;
        this.nameDislay = nameDislay;
        this.typeFilter = typeFilter;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getNameDB() {
        return nameDB;
    }

    public String getNameDislay() {
        return nameDislay;
    }

    public Integer getTypeFilter() {
        return typeFilter;
    }
}
