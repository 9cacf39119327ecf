/*
 * Immutable holder for one promoted point of interest, set once through the constructor: id, name,
 * image reference and two discount texts, a title and a value, all kept as plain strings with no
 * parsing.
 */
package com.lanranex.Activities.Explore.Models;

public class PromotedPoi {

    private String id;
    private String name;
    private String image;
    private String titleDiscount;
    private String discount;

    public PromotedPoi(String id, String name, String image, String titleDiscount, String discount) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.titleDiscount = titleDiscount;
        this.discount = discount;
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

    public String getTitleDiscount() {
        return titleDiscount;
    }

    public String getDiscount() {
        return discount;
    }
}
