/*
 * Holds one assessment row as text only, with counts, times and flags all kept as strings. Every
 * field starts non-null, so a getter returns null only after its setter was given null. Callers
 * parse or compare the strings themselves, for example isAttempted against "true".
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/** An assessment as a list shows it: title, publisher and cover, subject, time, question count and attempt state. */
public class AssessmentEntity implements Serializable {

    private String title = "";
    private String publisher = "";
    private String thumbnailUrl = "";
    private String assessmentId = "";
    private String subject = "";
    /**
     * Starts as "practice", so an entity whose type is never set counts as a practice test.
     */
    private String type = "practice";
    /**
     * The time fields are kept exactly as given; nothing here parses or formats them.
     */
    private String totalTime = "";
    private String startTime = "";
    /**
     * Kept as text, so an unset count is "" rather than 0, and parsing it as a number fails until
     * a value is set.
     */
    private String totalQuestionCount = "";
    /**
     * A string flag, not a boolean, starting as "false"; test it with equals("true") rather than
     * by truthiness.
     */
    private String isAttempted = "false";
    private String author = "";
    /**
     * The price fields are plain strings with no currency handling or arithmetic here.
     */
    private String mrp = "";
    private String discount = "";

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

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** "live" or "practice". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    /** What an upcoming test's button shows: its start time, or "Take Test" once it is live. */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    /** "true" or "false". */
    public String getIsAttempted() {
        return isAttempted;
    }

    public void setIsAttempted(String isAttempted) {
        this.isAttempted = isAttempted;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
}
