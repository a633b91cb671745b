/*
 * Holds one attempted test with its score. The constructor sets every field and there are no
 * setters, but title and id are public and can be reassigned directly.
 */
package com.galridex.reader.entities;

/** A test the user attempted recently, with the marks of that attempt. */
public class AssessmentRecentEntity {

    /**
     * These "" defaults are always replaced by the constructor, so the fields hold whatever was
     * passed in, null included.
     */
    public String assessmentTitle = "";
    public String assessmentId = "";
    private String assessmentType = "practice";
    /**
     * A boxed Double so it can be null; unboxing it to a double while null throws
     * NullPointerException, so check it first.
     */
    private Double assessmentTotalMarks;
    private int totalQuestions;
    private double marksObtained;

    public AssessmentRecentEntity(String assessmentId, String assessmentTitle, String assessmentType,
                                  Double assessmentTotalMarks, int totalQuestions, double marksObtained) {
        this.assessmentId = assessmentId;
        this.assessmentTitle = assessmentTitle;
        this.assessmentType = assessmentType;
        this.assessmentTotalMarks = assessmentTotalMarks;
        this.totalQuestions = totalQuestions;
        this.marksObtained = marksObtained;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    /** Null when the server did not say. */
    public Double getAssessmentTotalMarks() {
        return assessmentTotalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public double getMarksObtained() {
        return marksObtained;
    }
}
