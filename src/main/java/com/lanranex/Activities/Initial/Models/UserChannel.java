/*
 * Holds an id, name and icon fixed at construction plus a selected flag that starts false and is
 * the only value a setter can change.
 */
package com.lanranex.Activities.Initial.Models;

public class UserChannel {
    private final String id;
    private final String name;
    private final String icon;
    /**
     * This is a boxed Boolean, so setSelected(null) is accepted and getSelected then returns null,
     * which throws NullPointerException if a caller unboxes it.
     */
    private Boolean selected;

    public UserChannel(String id, String name, String icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.selected = false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

}
