/*
 * Holds one user entry with id, username, picture, points, level and a following flag; points and
 * level are kept as text.
 */
package com.lanranex.Fragments.Explore.Models;

public class SubItemUsers {

    private String id, username, profilePic, points, level;
    private boolean following;

    public SubItemUsers(String id, String username, String profilePic, boolean following, String points, String level) {
        this.id = id;
        this.username = username;
        this.profilePic = profilePic;
        this.following = following;
        this.points = points;
        this.level = level;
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

    public boolean isFollowing() {
        return following;
    }

    public String getPoints() {
        return points;
    }

    public String getLevel() {
        return level;
    }

    /**
     * following is the only field that can change after construction, so a follow or unfollow can
     * be recorded on the existing object.
     */
    public void setFollowing(boolean following) {
        this.following = following;
    }
}
