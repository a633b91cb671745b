/*
 * Builds the figures the report page shows for one assessment from a report block of the server's
 * analytics JSON. fromReport is the only place the private fields are filled. It reads the first
 * userAssessmentLevelReport entry for the totals and keeps each userGoalLevelReport entry tied to
 * the first userQuestionLevelReport entry as a goal row. Every number is stored already formatted
 * as a string, which the getters hand out unchanged.
 */
package com.galridex.reader.models;

import com.galridex.reader.entities.AssessmentGoalsEntity;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The figures of one report (live or practice) of the latest attempt, as the report page shows them. */
public class AssessmentAnalyticsData implements Serializable {

    /**
     * These defaults hold for an object built without fromReport; fromReport's optString and
     * optInt fallbacks give the same "" and 0 when a key is absent.
     */
    private String assessmentId = "";
    private String assessmentTitle = "";
    private String rank = "";
    private String marksObtained = "0";
    private String correctQuestionsCount = "0";
    private String inCorrectQuestionsCount = "0";
    private String skippedQuestionsCount = "0";
    private String totalTimeTakenInSeconds = "0";
    private ArrayList<AssessmentGoalsEntity> assessmentGoalList = new ArrayList<>();

    /**
     * Reads a liveReport/practiceReport block: the first (newest) userAssessmentLevelReport entry
     * and the goal entries of the newest userQuestionLevelReport.
     */
    public static AssessmentAnalyticsData fromReport(String assessmentId, String title, JSONObject report) throws JSONException {
        AssessmentAnalyticsData data = new AssessmentAnalyticsData();
        data.assessmentId = assessmentId;
        data.assessmentTitle = title;
        data.rank = report.optString("rank", "");
        // getJSONArray and getJSONObject(0) throw JSONException when the array is missing or
        // empty, so a report with no attempt fails the whole parse instead of showing zeros.
        JSONObject latest = report.getJSONArray("userAssessmentLevelReport").getJSONObject(0);
        // "0.##" keeps at most two decimals and drops trailing zeros: 7.5 of 10 gives "7.5/10",
        // and 6.666 of 20 gives "6.67/20".
        data.marksObtained = new DecimalFormat("0.##").format(latest.optDouble("marksObtained", 0))
                + "/" + new DecimalFormat("0.##").format(latest.optDouble("assessmentTotalMarks", 0));
        data.correctQuestionsCount = String.valueOf(latest.optInt("correctQuestions", 0));
        data.inCorrectQuestionsCount = String.valueOf(latest.optInt("incorrectQuestions", 0));
        data.skippedQuestionsCount = String.valueOf(latest.optInt("skippedQuestions", 0));
        // Whole-number division by 1000 drops the remainder, so a totalTime of 95400 gives "95".
        data.totalTimeTakenInSeconds = String.valueOf(latest.optLong("totalTime", 0) / 1000);
        // Goal rows are matched against this entry's _id, and the loop skips goals that belong to
        // any other question-level report.
        String questionLevelId = report.getJSONArray("userQuestionLevelReport").getJSONObject(0).optString("_id");
        JSONArray goals = report.optJSONArray("userGoalLevelReport");
        // A missing userGoalLevelReport leaves the goal list empty rather than failing.
        for (int i = 0; goals != null && i < goals.length(); i++) {
            JSONObject goal = goals.getJSONObject(i);
            if (!goal.optString("questionLevelId").equals(questionLevelId)) {
                continue;
            }
            AssessmentGoalsEntity entity = new AssessmentGoalsEntity();
            entity.setGoalTitle(goal.optString("goalName"));
            entity.setCorrectQuestions(goal.optInt("correctQuestions"));
            entity.setIncorrectQuestions(goal.optInt("incorrectQuestions"));
            entity.setSkipped(goal.optInt("skipped"));
            entity.setTotalMarks(goal.optInt("totalMarks"));
            entity.setTotalQuestions(goal.optInt("totalQuestions"));
            entity.setMarksObtained(goal.optInt("marksObtained"));
            // Without completePercentage the setter is not called at all.
            if (goal.has("completePercentage")) {
                entity.setCompletePercentage(goal.getString("completePercentage"));
            }
            data.assessmentGoalList.add(entity);
        }
        return data;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public String getRank() {
        return rank;
    }

    /** "obtained/total". */
    public String getMarksObtained() {
        return marksObtained;
    }

    public String getCorrectQuestionsCount() {
        return correctQuestionsCount;
    }

    public String getInCorrectQuestionsCount() {
        return inCorrectQuestionsCount;
    }

    public String getSkippedQuestionsCount() {
        return skippedQuestionsCount;
    }

    public String getTotalTimeTakenInSeconds() {
        return totalTimeTakenInSeconds;
    }

    public ArrayList<AssessmentGoalsEntity> getAssessmentGoalList() {
        return assessmentGoalList;
    }
}
