/*
 * Holds the data for one notification: who sent it, the ids of the post, route or follow request
 * it points at, its timestamp, a summary of the last two users in a group, a total and a user
 * list, and a level. All of these are fixed by the constructor. Details of the related post start
 * as null and are filled in afterwards through the setters. The read flag starts false, while the
 * visited flag starts null.
 */
package com.lanranex.Activities.Profile.Models;

import com.lanranex.Fragments.Profile.Models.User;

import java.util.ArrayList;

public class Notification {

    /**
     * Of the constructor values, only idType is not final, so setIdType can change the
     * notification's type after it is built.
     */
    private Integer idType;
    private final String idUserFrom;
    private final String idPost;
    private final String idRoute;
    private final String idFollowRequest;
    private final String tsinsert;
    private final String usernameUserFrom;
    private final String profilePicUserFrom;
    private final String lastUserUserNameGroup;
    private final String lastUserProfilePic;
    private final String secondLastUserUserName;
    private final String secondLastUserProfilePic;
    /**
     * The constructor does not check totals against listUsers, so the count may differ from the
     * list's size.
     */
    private final Integer totals;
    private final ArrayList<User> listUsers;
    private final String level;
    /**
     * The post fields from here down are not set by the constructor and stay null until their
     * setters are called, so each may be null on its own.
     */
    private String postOwnerUsername;
    private String postOwnerProfilePic;
    private String postDate;
    private String postComment;
    private String postType;
    private String postIdRelated;
    private String postItemName;
    private String postItemImage;
    private String postItemRating;
    private String postOwnerId;
    /**
     * Only readed gets a value in the constructor; visited stays null until setVisited is called,
     * and unboxing that null into a boolean throws NullPointerException.
     */
    private Boolean readed;
    private Boolean visited;

    public Notification(Integer idType,String idUserFrom,String idPost,String idRoute,String idFollowRequest,String tsinsert,String usernameUserFrom,String profilePicUserFrom,String lastUserUserNameGroup,String lastUserProfilePic, String secondLastUserUserName,String secondLastUserProfilePic,Integer totals,ArrayList<User> listUsers,String level){
        this.idType = idType;
        this.idUserFrom=idUserFrom;
        this.idPost=idPost;
        this.idRoute=idRoute;
        this.idFollowRequest=idFollowRequest;
        this.tsinsert=tsinsert;
        this.usernameUserFrom=usernameUserFrom;
        this.profilePicUserFrom=profilePicUserFrom;
        this.lastUserUserNameGroup=lastUserUserNameGroup;
        this.lastUserProfilePic=lastUserProfilePic;
        this.secondLastUserUserName=secondLastUserUserName;
        this.secondLastUserProfilePic=secondLastUserProfilePic;
        this.totals=totals;
        // The list is stored by reference, so later changes made by the caller, or through
        // getListUsers, show up in this notification.
        this.listUsers=listUsers;
        this.level=level;
        // New notifications start unread; setReaded can later set the flag to true, false or null.
        this.readed=false;
    }

    public Integer getIdType() {
        return idType;
    }

    public void setIdType(Integer idType) {
        this.idType = idType;
    }



    public String getIdUserFrom() { return idUserFrom; }

    public String getIdPost() {
        return idPost;
    }
    public String getIdRoute() {
        return idRoute;
    }
    public String idFollowRequest() {
        return idFollowRequest;
    }
    public String getTsinsert() {
        return tsinsert;
    }
    public String getUsernameUserFrom() {
        return usernameUserFrom;
    }
    public String getProfilePicUserFrom() {
        return profilePicUserFrom;
    }
    public String getLastUserUserNameGroup() { return lastUserUserNameGroup; }
    public String getLastUserProfilePic() { return lastUserProfilePic; }
    public String getSecondLastUserUserName() { return secondLastUserUserName; }
    public String getSecondLastUserProfilePic() { return secondLastUserProfilePic; }
    public Integer getTotals() { return totals; }
    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<User> getListUsers() { return listUsers; }



    public void setPostOwnerUsername(String postOwnerUsername) { this.postOwnerUsername = postOwnerUsername;}
    public String getPostOwnerUsername() {return postOwnerUsername;}

    public void setPostOwnerProfilePic(String postOwnerProfilePic) { this.postOwnerProfilePic = postOwnerProfilePic;}
    public String getPostOwnerProfilePic() {return postOwnerProfilePic;}

    public void setPostDate(String postDate) { this.postDate = postDate;}
    public String getPostDate() {return postDate;}

    public void setPostComment(String postComment) { this.postComment = postComment;}
    public String getPostComment() {return postComment;}

    public void setPostType(String postType) { this.postType = postType;}
    public void setPostIdRelated(String postIdRelated) { this.postIdRelated = postIdRelated;}
    public void setPostItemName(String postItemName) { this.postItemName = postItemName;}
    public void setPostItemImage(String postItemImage) { this.postItemImage = postItemImage;}
    public void setPostItemRating(String postItemRating) { this.postItemRating = postItemRating;}

    public String getPostType() {return postType;}
    public String getPostIdRelated() {return postIdRelated;}
    public String getPostItemName() {return postItemName;}
    public String getPostItemImage() {return postItemImage;}
    public String getPostItemRating() {return postItemRating;}



    public String getPostOwnerId() {return postOwnerId;}
    public void setPostOwnerId(String postOwnerId) { this.postOwnerId = postOwnerId;}

    public String getLevel() {return level;}


    public void setReaded(Boolean readed) { this.readed = readed;}
    public Boolean getReaded() {return readed;}


    public void setVisited(Boolean visited) { this.visited = visited;}
    /**
     * Returns null if setVisited has never been called, because the constructor leaves visited
     * unset.
     */
    public Boolean getVisited() {return visited;}



}
