/*
 * A mutable holder for one assessment question: scoring values, grouping flags, per-language texts
 * and answer options are filled through setters and read back through getters. mark, penalty and
 * partialMark are numeric strings that default to "0". correctOption defaults to the empty JSON
 * array "[]", so an unset question parses as worth nothing, with no correct answer. Grouped
 * questions share a groupId, and their shared instruction and text live in two maps that only
 * grouped questions get.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One question of an assessment as LoadAssessmentTask parses it. Texts are kept per language key
 * ("def" for the default language); in solution mode it also carries the correct options, the
 * solution text and the right/wrong/skipped remark.
 */
public class QuestionEntity {

    private String questionId = "";
    /**
     * A new question counts as "objective" until setQuestionType changes it.
     */
    private String questionType = "objective";
    /**
     * mark, penalty and partialMark are text, so a caller parses them; the "0" defaults parse to
     * zero.
     */
    private String mark = "0";
    private String penalty = "0";
    private String partialMark = "0";
    private String objective = "";
    private String groupId = "";
    /**
     * The "[]" default parses as an empty JSON array rather than failing, so code that reads
     * correct options before any are set sees none.
     */
    private String correctOption = "[]";
    private String solutionRemark = "";
    private int reviseListColor;
    /**
     * multiLangual and groupQuestion start false, so a question is single-language and ungrouped
     * until set.
     */
    private boolean multiLangual;
    private boolean groupQuestion;
    private boolean firstQuestionOfGroup;
    private HashMap<String, String> questionText = new HashMap<>();
    private HashMap<String, String> solutionText = new HashMap<>();
    private HashMap<String, String> encoding = new HashMap<>();
    /**
     * Unlike the other maps, groupInstruction and groupText start null. A question never given
     * group data returns null from their getters, so callers must check before looking up a
     * language key.
     */
    private HashMap<String, String> groupInstruction;
    private HashMap<String, String> groupText;
    /**
     * matchOptions and options start empty, so an unset question has an empty list to draw instead
     * of a null one.
     */
    private ArrayList<String> matchOptions = new ArrayList<>();
    private ArrayList<OptionsEntity> options = new ArrayList<>();

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getPenalty() {
        return penalty;
    }

    public void setPenalty(String penalty) {
        this.penalty = penalty;
    }

    public String getPartialMark() {
        return partialMark;
    }

    public void setPartialMark(String partialMark) {
        this.partialMark = partialMark;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** The correct option ids as a JSON array text, e.g. ["o1","o3"]. */
    public String getCorrectOption() {
        return correctOption;
    }

    public void setCorrectOption(String correctOption) {
        this.correctOption = correctOption;
    }

    public String getSolutionRemark() {
        return solutionRemark;
    }

    public void setSolutionRemark(String solutionRemark) {
        this.solutionRemark = solutionRemark;
    }

    public int getReviseListColor() {
        return reviseListColor;
    }

    public void setReviseListColor(int reviseListColor) {
        this.reviseListColor = reviseListColor;
    }

    public boolean isMultiLangual() {
        return multiLangual;
    }

    public void setMultiLangual(boolean multiLangual) {
        this.multiLangual = multiLangual;
    }

    public boolean isGroupQuestion() {
        return groupQuestion;
    }

    public void setGroupQuestion(boolean groupQuestion) {
        this.groupQuestion = groupQuestion;
    }

    public boolean isFirstQuestionOfGroup() {
        return firstQuestionOfGroup;
    }

    public void setFirstQuestionOfGroup(boolean firstQuestionOfGroup) {
        this.firstQuestionOfGroup = firstQuestionOfGroup;
    }

    /**
     * The getters hand out the stored map itself, so a caller that puts a language key changes
     * this question directly.
     */
    public HashMap<String, String> getQuestionText() {
        return questionText;
    }

    /**
     * The setter stores the given map by reference; passing null leaves getQuestionText returning
     * null.
     */
    public void setQuestionText(HashMap<String, String> questionText) {
        this.questionText = questionText;
    }

    public HashMap<String, String> getSolutionText() {
        return solutionText;
    }

    public void setSolutionText(HashMap<String, String> solutionText) {
        this.solutionText = solutionText;
    }

    public HashMap<String, String> getEncoding() {
        return encoding;
    }

    public void setEncoding(HashMap<String, String> encoding) {
        this.encoding = encoding;
    }

    public HashMap<String, String> getGroupInstruction() {
        return groupInstruction;
    }

    public void setGroupInstruction(HashMap<String, String> groupInstruction) {
        this.groupInstruction = groupInstruction;
    }

    public HashMap<String, String> getGroupText() {
        return groupText;
    }

    public void setGroupText(HashMap<String, String> groupText) {
        this.groupText = groupText;
    }

    public ArrayList<String> getMatchOptions() {
        return matchOptions;
    }

    public void setMatchOptions(ArrayList<String> matchOptions) {
        this.matchOptions = matchOptions;
    }

    /**
     * Returns the live options list, so options added to it belong to this question.
     */
    public ArrayList<OptionsEntity> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<OptionsEntity> options) {
        this.options = options;
    }
}
