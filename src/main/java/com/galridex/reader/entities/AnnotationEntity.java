package com.galridex.reader.entities;

/**
 * One highlight or note of a book page, as the server keeps it (an "activity" of type highlight):
 * its id, the page (section) it belongs to, the page script's segments (JSON text) that locate the
 * selection, the selected text and, for a note, the note's text.
 */
public class AnnotationEntity {

    private String id;
    private String sectionId;
    private String segments;
    private String selectedText;
    private String postText;
    private String createdDate;
    private String color;
    private boolean note;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getSegments() {
        return segments;
    }

    public void setSegments(String segments) {
        this.segments = segments;
    }

    public String getSelectedText() {
        return selectedText;
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isNote() {
        return note;
    }

    public void setIsNote(boolean note) {
        this.note = note;
    }
}
