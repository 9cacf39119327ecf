/*
 * Holds one image of a point of interest together with its uploader, comment, upload date, licence
 * text and licence link. Being Serializable, instances can pass through Java serialization, for
 * example as Intent extras. Every field is set in the constructor, and only the image can be
 * replaced afterwards.
 */
package com.lanranex.Activities.POIDetails.Models;

import java.io.Serializable;

public class PoiImage implements Serializable {
    private String image;
    private String user;
    private String comment;
    private String date_upload;
    private String license;
    private String license_url;

    public PoiImage(String image, String user, String comment, String date_upload,
                    String license, String license_url) {
        this.image = image;
        this.user = user;
        this.comment = comment;
        this.date_upload = date_upload;
        this.license = license;
        this.license_url = license_url;
    }

    public String getImage() {
        return image;
    }

    public String getUser() {
        return user;
    }

    public String getComment() {
        return comment;
    }

    public String getDate_upload() {
        return date_upload;
    }

    public String getLicense() {
        return license;
    }

    public String getLicense_url() {
        return license_url;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
