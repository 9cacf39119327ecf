/*
 * Holds one progress entry: an id, a name, and the visited and total country counts, all fixed at
 * construction. An image, a visited-city count and a visited-POI count are set afterwards and stay
 * null until their setters are called.
 */
package com.lanranex.Activities.Profile.Models;

public class ProgressContinents {

    private final String id;
    private final String name;
    /**
     * The counts are kept as Strings, so any comparison or percentage needs parsing first, and
     * nothing here checks that the visited count stays within the total.
     */
    private final String countriesVisited;
    private final String totalCountries;
    private String imageCountry;
    private String citiesVisited;
    private String poisVisited;

    public ProgressContinents(String id,String name,String countriesVisited,String totalCountries){
        this.id=id;
        this.name=name;
        this.countriesVisited=countriesVisited;
        this.totalCountries=totalCountries;
    }

    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getCountriesVisited() {
        return countriesVisited;
    }
    public String getTotalCountries() {
        return totalCountries;
    }

    public String getImageCountry() {
        return imageCountry;
    }

    public void setImageCountry(String imageCountry) {
        this.imageCountry = imageCountry;
    }

    public String getCitiesVisited() {
        return citiesVisited;
    }

    public void setCitiesVisited(String citiesVisited) {
        this.citiesVisited = citiesVisited;
    }

    public String getPoisVisited() {
        return poisVisited;
    }

    public void setPoisVisited(String poisVisited) {
        this.poisVisited = poisVisited;
    }
}
