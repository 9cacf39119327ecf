package com.lanranex.Activities.Map.Models;

import java.io.Serializable;

/**
 * A Wikipedia place suggested as a new POI. Serializable, since single items and lists of them
 * travel in intent extras. City and country are not known when the suggestion arrives and are
 * filled in later through their setters.
 */
public class SuggestedWikiPoi implements Serializable {
    private final String idWikidata;
    private final String image;
    private final String name;
    private final String namesWikipedia;
    private final float latitude;
    private final float longitude;
    private final float distance;
    private String city;
    private String country;

    public SuggestedWikiPoi(String idWikidata, String image, String name, String namesWikipedia,
                            float latitude, float longitude, float distance) {
        this.idWikidata = idWikidata;
        this.image = image;
        this.name = name;
        this.namesWikipedia = namesWikipedia;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    public String getIdWikidata() {
        return idWikidata;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getNamesWikipedia() {
        return namesWikipedia;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getDistance() {
        return distance;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
