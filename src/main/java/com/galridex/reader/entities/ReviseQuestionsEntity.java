package com.galridex.reader.entities;

/** A question's place in the player's status grid: "not_visited", "answered" or "skipped". */
public class ReviseQuestionsEntity {

    private String questionStatus;

    public ReviseQuestionsEntity(String questionStatus) {
        this.questionStatus = questionStatus;
    }

    public String getQuestionStatus() {
        return questionStatus;
    }

    public void setQuestionStatus(String questionStatus) {
        this.questionStatus = questionStatus;
    }
}
