/*
 * Holds the data of one activity listing: product code, title, review count and average rating,
 * price with its currency and a discounted price, image, location, product URL, a community name,
 * and three flags for recommended, likely to sell out and has discount. Every value comes in
 * through the single constructor and is read back through getters. Only the price and the
 * visibility flag can be changed afterwards, through their setters.
 */
package com.lanranex.Fragments.Activities.Models;

public class Activity {
    private final String productCode;
    private final String title;
    private final int totalReviews;
    private final float averageRating;
    private float price;
    private final String currency;
    private final String image;
    private final String location;
    private final String productUrl;
    /**
     * Not a constructor parameter, so every new instance starts as false until setVisible is
     * called.
     */
    private boolean isVisible;
    /**
     * Stored apart from price and from hasDiscount, which is passed in as its own argument rather
     * than computed from this value.
     */
    private float priceDiscount;

    private String nameCommunity;
    private boolean recommended;
    private boolean likelySellOut;
    private boolean hasDiscount;

    public Activity (String productCode, String title, int totalReviews, float averageRating, float price, String currency, String image, String location, String productUrl, float priceDiscount, String nameCommunity, boolean recommended, boolean likelySellOut, boolean hasDiscount) {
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

    /**
     * Changes only price; priceDiscount and hasDiscount keep the values given to the constructor.
     */
    public void setPrice(float price) {
        this.price = price;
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

    public void setVisible(boolean visible) {
        isVisible = visible;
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
