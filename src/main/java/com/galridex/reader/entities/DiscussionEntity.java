/*
 * Holds a post and its comment list. The list is stored by reference and stays null until set.
 * Because ArrayList and CommentsEntity are both Serializable, serializing a post also writes its
 * comments.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

// Holds one discussion feed post and its comments.
public class DiscussionEntity implements Serializable {

    private String feedId;
    private String ownerId;
    private String name;
    private String profileImageUrl;
    private String postHtml;
    private String createdDate;
    private boolean pinned;
    private boolean admin;
    /**
     * Null until setComments is called; code that loops over getComments must handle null.
     */
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isAdmin() {
        return admin;
    }

    /**
     * Named setIsAdmin, paired with the getter isAdmin.
     */
    public void setIsAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this post's comments.
     */
    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to that list show through
     * getComments.
     */
    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }
}
