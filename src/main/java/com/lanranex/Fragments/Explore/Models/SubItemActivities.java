/*
 * Describes one product-like item in an explore list: code, title, review count, rating, price
 * with a separate discounted price, currency, image, location, link, a community name and three
 * flags. Values come only from the constructor, there are no setters, and the class is not
 * Serializable.
 */
package com.lanranex.Fragments.Explore.Models;

public class SubItemActivities {


    /**
     * These fields are final and fixed at construction; price, priceDiscount, the flags and
     * nameCommunity are not final, but nothing in this class reassigns them after the constructor.
     */
    private final String productCode, title, currency, image, location, productUrl;
    private final float averageRating;
    private float price, priceDiscount;
    private final int totalReviews;
    /**
     * isVisible is not a constructor argument, so it keeps Java's default of false.
     */
    private boolean isVisible, recommended, likelySellOut, hasDiscount;
    private String nameCommunity;

    /**
     * price (fifth) and priceDiscount (tenth) are both floats, and the last three arguments are
     * booleans, so swapped values of the same type compile without error.
     */
    public SubItemActivities(String productCode, String title, int totalReviews, float averageRating, float price,
                             String currency, String image, String location, String productUrl, float priceDiscount,
                             String nameCommunity, boolean recommended, boolean likelySellOut, boolean hasDiscount) {
        this.productCode = productCode;
        this.title = title;
        this.totalReviews = totalReviews;
        this.averageRating = averageRating;
        this.price = price;
        this.currency = currency;
        this.image = image;
        this.location = location;
        this.productUrl = productUrl;
        this.priceDiscount = priceDiscount;
        this.nameCommunity = nameCommunity;
        this.recommended = recommended;
        this.likelySellOut = likelySellOut;
        this.hasDiscount = hasDiscount;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public float getAverageRating() {
        return averageRating;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getImage() {
        return image;
    }

    public String getLocation() {
        return location;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public float getPriceDiscount() {
        return priceDiscount;
    }

    public String getNameCommunity() {
        return nameCommunity;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public boolean isLikelySellOut() {
        return likelySellOut;
    }

    public boolean isHasDiscount() {
        return hasDiscount;
    }
}
