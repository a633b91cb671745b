package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One bookmark (or, in the highlights tab, one highlight) of a book, passed between the reader and
 * its annotations screen. The page it points at is kept as the course id (the server's
 * documentId) and the page script's segments as the item title, the names the screens use.
 * The marked text is the bookmark's notes: setNotes and getSelectedText share one value.
 */
public class BookmarkEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String courseId;
    private String itemTitle;
    private String selectedText;
    private String createdDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setNotes(String notes) {
        this.selectedText = notes;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
