/*
 * Holds one user review: fixed review and user ids, the reviewer's name and image, and a rating,
 * date and text that setters can replace later. A visible flag, false on every new instance, is
 * kept only as local display state. firstReview is set once and read back unchanged.
 */
package com.lanranex.Fragments.POIDetails.Models;

public class Review {

    private final String idReview;
    private final String idUser;
    private final String imageUsuarioReview;
    private final String nombreUsuarioReview;
    /**
     * Not final, unlike the ids and reviewer details, so an edited review can update its rating,
     * date and text in place without building a new object.
     */
    private float ratingUsuarioReview;
    private String fechaReview;
    private String textReview;
    private boolean visible;
    private boolean firstReview;

    public Review(String idReview, String idUser, String imageUsuarioReview, String nombreUsuarioReview, float ratingUsuarioReview, String fechaReview, String textReview, boolean firstReview) {
        this.idReview = idReview;
        this.idUser = idUser;
        this.imageUsuarioReview = imageUsuarioReview;
        this.nombreUsuarioReview = nombreUsuarioReview;
        this.ratingUsuarioReview = ratingUsuarioReview;
        this.fechaReview = fechaReview;
        this.textReview = textReview;
        // visible is not a constructor parameter; each new Review starts hidden and only
        // setVisible changes that.
        this.visible = false;
        this.firstReview = firstReview;
    }

    public String getIdReview() {
        return idReview;
    }

    public String getIdUser() {
        return idUser;
    }

    public String getImageUsuarioReview() {
        return imageUsuarioReview;
    }

    public String getNombreUsuarioReview() {
        return nombreUsuarioReview;
    }

    public float getRatingUsuarioReview() {
        return ratingUsuarioReview;
    }

    public void setRatingUsuarioReview(float ratingUsuarioReview) {
        this.ratingUsuarioReview = ratingUsuarioReview;
    }

    public String getFechaReview() {
        return fechaReview;
    }

    public void setFechaReview(String fechaReview) {
        this.fechaReview = fechaReview;
    }

    public String getTextReview() {
        return textReview;
    }

    public void setTextReview(String textReview) {
        this.textReview = textReview;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getFirstReview() {
        return firstReview;
    }
}
