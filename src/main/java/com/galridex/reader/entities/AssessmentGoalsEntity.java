/*
 * A mutable report row whose counts and marks start at 0 and change only through setters. The one
 * derived value is the completed percentage, which getCompletePercentage works out on each call
 * unless an explicit value was stored.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A goal (objective) of an assessment report: its title, counts and marks. The completed
 * percentage is the server's when it sent one, otherwise marks obtained over total marks;
 * "nan" when the goal has no marks to get.
 */
public class AssessmentGoalsEntity implements Serializable {

    private String goalTitle = "";
    /**
     * Null means "derive from marks"; storing a value overrides that, and storing null again
     * switches back to the derived result.
     */
    private String completePercentage;
    private int correctQuestions;
    private int incorrectQuestions;
    private int skipped;
    private int totalMarks;
    private int totalQuestions;
    private int marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public String getCompletePercentage() {
        if (completePercentage != null) {
            return completePercentage;
        }
        // Only a total of exactly 0 gives "nan". Negative marks obtained are clamped to 0 first,
        // so 30 of 40 gives "75.0" and -5 of 40 gives "0.0". The result is a double's text, with
        // no rounding.
        return totalMarks == 0 ? "nan" : String.valueOf(Math.max(0, marksObtained) * 100.0 / totalMarks);
    }

    public void setCompletePercentage(String completePercentage) {
        this.completePercentage = completePercentage;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
