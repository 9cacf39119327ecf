package com.lanranex.Activities.Communities.Models;

/**
 * One restaurant of a community: name, image and the web page a tap opens.
 */
public class Restaurant {
    private final String id;
    private final String name;
    private final String image;
    private final String url;
    /**
     * Both callers pass 0 for these two and nothing reads them back.
     */
    private final int rating;
    private final int totalRatings;

    public Restaurant(String id, String name, String image, String url, int rating, int totalRatings) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.url = url;
        this.rating = rating;
        this.totalRatings = totalRatings;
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

    public String getUrl() {
        return url;
    }
}
