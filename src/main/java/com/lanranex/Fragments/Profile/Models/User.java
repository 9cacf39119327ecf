/*
 * Holds one user's identity, follow state, and optional ranking and notification details as a
 * Serializable value object. Id, username, full name and picture are fixed at construction; the
 * other values are filled in later through setters.
 */
package com.lanranex.Fragments.Profile.Models;

import java.io.Serializable;

public class User implements Serializable {

    private final String id;
    private final String username;
    private final String profilePic;
    /**
     * Boxed Boolean, so it holds whatever the caller passes, including null; unboxing a null into
     * a boolean throws NullPointerException.
     */
    private Boolean following;
    private final String fullname;
    /**
     * The constructor does not set this, so getPrivateAcc returns null until setPrivateAcc runs.
     */
    private Boolean privateAcc;
    private Boolean pendingFollowRequest;
    private boolean visible;
    /**
     * Null until its setter runs, because the constructor does not set it.
     */
    private String dateNotification;
    /**
     * Kept as strings and null until their setters are called, so callers that parse or show them
     * must handle null.
     */
    private String points, level, position;

    /**
     * Arguments go id, username, fullname, profilePic, following, which differs from the field
     * order; swapping the two middle strings still compiles.
     */
    public User(String id, String username, String fullname, String profilePic, Boolean following) {
        this.id = id;
        this.username = username;
        this.fullname = fullname;
        this.profilePic = profilePic;
        this.following = following;
        this.visible = false;
        // A pending request starts false, while privateAcc stays null.
        this.pendingFollowRequest = false;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public String getFullname() {
        return fullname;
    }

    public void setPrivateAcc(Boolean privateAcc) {
        this.privateAcc = privateAcc;
    }

    public void setPendingFollowRequest(Boolean pendingFollowRequest) {
        this.pendingFollowRequest = pendingFollowRequest;
    }

    public Boolean getPrivateAcc() {
        return privateAcc;
    }

    public Boolean getPendingFollowRequest() {
        return pendingFollowRequest;
    }

    public String getDateNotification() {
        return dateNotification;
    }

    public void setDateNotification(String dateNotification) {
        this.dateNotification = dateNotification;
    }

    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
