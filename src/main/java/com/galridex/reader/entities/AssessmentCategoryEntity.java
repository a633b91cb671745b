/*
 * Holds one subject card's figures, all fixed by the constructor and never changed, since every
 * field is final and there are no setters. Nothing here checks ranges, so the completed value is
 * returned exactly as given.
 */
package com.galridex.reader.entities;

/** An assessment subject card: how many goals, chapters and tests it has, and how much is done. */
public class AssessmentCategoryEntity {

    private final String subjectName;
    private final int goalsCount;
    private final int chapterCount;
    private final int assessmentCount;
    private final int completedCount;

    /**
     * The last four arguments are all ints, in the order goals, chapters, assessments, completed,
     * so swapping two compiles without error.
     */
    public AssessmentCategoryEntity(String subjectName, int goalsCount, int chapterCount, int assessmentCount, int completedCount) {
        this.subjectName = subjectName;
        this.goalsCount = goalsCount;
        this.chapterCount = chapterCount;
        this.assessmentCount = assessmentCount;
        this.completedCount = completedCount;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getGoalsCount() {
        return goalsCount;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public int getAssessmentCount() {
        return assessmentCount;
    }

    /** Percent completed. */
    public int getCompletedCount() {
        return completedCount;
    }
}
