package com.galridex.reader.entities;

import com.galridex.reader.models.AssessmentAnalyticsData;

import java.io.Serializable;

/**
 * One report page (live or practice) of an assessment: its title, whether it is an instant
 * report and the message to show after submitting, with the report both as the figures
 * (getReportData) and as the server's JSON (getReportJson).
 */
public class AssessmentReportEntity implements Serializable {

    private String reportTitle = "";
    private boolean instantReport;
    private String postSubmitMessage = "";
    private AssessmentAnalyticsData reportData = new AssessmentAnalyticsData();
    private String reportJson = "{}";

    public AssessmentReportEntity() {
    }

    public AssessmentReportEntity(String reportTitle, boolean instantReport, String postSubmitMessage,
                                  AssessmentAnalyticsData reportData, String reportJson) {
        this.reportTitle = reportTitle;
        this.instantReport = instantReport;
        this.postSubmitMessage = postSubmitMessage == null ? "" : postSubmitMessage;
        this.reportData = reportData;
        this.reportJson = reportJson;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public AssessmentAnalyticsData getReportData() {
        return reportData;
    }

    /** The whole report answer ({liveReport|practiceReport: ...}) as text. */
    public String getReportJson() {
        return reportJson;
    }
}
