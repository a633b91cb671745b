package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One news article or blog post: an item of an RSS feed or of the org's blog list. offlineUri is
 * the saved copy's file (".../<newsId>.html") once the article is saved for reading offline.
 */
public class RSSItem implements Serializable {

    private String id = "";
    private String title = "";
    private String description = "";
    private String pubdate = "";
    private String link = "";
    private String cleanRegex = "";
    private String offlineUri = "";
    private boolean cover;
    private boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public String getOfflineUri() {
        return offlineUri;
    }

    public void setOfflineUri(String offlineUri) {
        this.offlineUri = offlineUri;
    }

    /** The blog post has a cover image (blog/<id>/cover). */
    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    /** The post is for members only and this user is not one: it opens the membership offer. */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
