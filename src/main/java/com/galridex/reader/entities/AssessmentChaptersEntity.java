/*
 * Pairs a chapter name with its goals. The constructor keeps the given list itself rather than a
 * copy, so changes made through getGoalList are seen by every holder of the list.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;

/** A chapter of an assessment subject with its goals. */
public class AssessmentChaptersEntity {

    private final String chapterName;
    private final ArrayList<AssessmentGoalsEntity> goalList;

    public AssessmentChaptersEntity(String chapterName, ArrayList<AssessmentGoalsEntity> goalList) {
        this.chapterName = chapterName;
        this.goalList = goalList;
    }

    public String getChapterName() {
        return chapterName;
    }

    public ArrayList<AssessmentGoalsEntity> getGoalList() {
        return goalList;
    }
}
