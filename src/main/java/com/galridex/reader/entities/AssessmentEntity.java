package com.galridex.reader.entities;

import java.io.Serializable;

/** An assessment as a package lists it: title, publisher and cover. */
public class AssessmentEntity implements Serializable {

    private String title = "";
    private String publisher = "";
    private String thumbnailUrl = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
