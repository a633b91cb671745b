/*
 * A mutable holder whose fields start null or false and change only through setters, so a
 * half-filled comment returns null strings. It holds only strings and a boolean, so Java
 * serialization can write it whole.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

// Holds one comment on a discussion post.
public class CommentsEntity implements Serializable {

    private String commentId;
    private String userId;
    private String name;
    private String profileUrl;
    private String commentHtml;
    /**
     * The time stays exactly as given; nothing here parses or formats it.
     */
    private String time;
    private boolean admin;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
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
}
