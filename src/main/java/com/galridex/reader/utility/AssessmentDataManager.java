/*
 * Holds the one assessment session of the process: the loaded questions, course and assessment
 * details, timing, flags and the user's answers, kept as a JSONObject that maps trimmed question
 * ids to JSONArrays. getInstance creates the shared object on first use and getFreshInstance
 * replaces it. clearData resets everything except the answers, and clearUserAnswers drops only the
 * answers. The answers can be created lazily: the first putUserAnswerByQuestionId seeds an empty
 * entry for each question already in questionsList, so the list should be set before the first
 * answer is written.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The assessment being played: what LoadAssessmentTask loaded (questions, timing, flags) and the
 * user's answers, keyed by question id, as the player and its question pages read and write them.
 * One instance for the process; getFreshInstance() starts a new one for a new load.
 */
public class AssessmentDataManager {

    /**
     * Replaced by getFreshInstance, so a caller still holding an older reference keeps reading and
     * writing the old object.
     */
    private static AssessmentDataManager instance;

    private ArrayList<QuestionEntity> questionsList = new ArrayList<>();
    private ArrayList<String> objectiveList = new ArrayList<>();
    /**
     * Null until initUserAnswers, setUserAnswers or the first put; getAnsweredCount and
     * getAnswerJsonArrayByQuestionId treat null the same as an empty object.
     */
    private JSONObject userAnswers;
    private String assessmentId = "";
    private String assessmentTitle = "";
    private String assessmentType = "";
    private String courseId = "";
    private String courseType = "";
    private String courseTocItemIndex = "";
    private String postSubmitMessage = "";
    private String assessmentInstruction = "";
    private boolean solutionMode;
    private boolean courseQuiz;
    private boolean courseDownloaded;
    private boolean controlledFlow;
    private boolean instantReport;
    private long assessmentTime;
    private long previousAttemptTime;
    private long startDate;
    private int minimumSubmitTime;
    private LinkedHashMap<String, String> keyEncodingMap = new LinkedHashMap<>();
    private JSONObject assessmentResource;

    /**
     * Synchronized so two threads racing on the first call do not create two instances; the
     * getters and setters below are not synchronized.
     */
    public static synchronized AssessmentDataManager getInstance() {
        if (instance == null) {
            instance = new AssessmentDataManager();
        }
        return instance;
    }

    /** Replaces the current instance with an empty one (no answers) and returns it. */
    public static synchronized AssessmentDataManager getFreshInstance() {
        // No null check, so every call discards the previous instance together with its answers
        // and loaded data.
        instance = new AssessmentDataManager();
        return instance;
    }

    /** Drops the loaded assessment; the answers (a resumed attempt's, maybe) stay. */
    public void clearData() {
        // New lists are assigned rather than cleared, so a list a caller got earlier from
        // getQuestionsList is not emptied under it.
        questionsList = new ArrayList<>();
        objectiveList = new ArrayList<>();
        assessmentId = assessmentTitle = assessmentType = courseId = courseType = courseTocItemIndex = "";
        postSubmitMessage = assessmentInstruction = "";
        solutionMode = courseQuiz = courseDownloaded = controlledFlow = instantReport = false;
        assessmentTime = previousAttemptTime = startDate = 0;
        minimumSubmitTime = 0;
        keyEncodingMap = new LinkedHashMap<>();
        // userAnswers is left untouched here; call clearUserAnswers as well for a full reset.
        assessmentResource = null;
    }

    public void clearUserAnswers() {
        userAnswers = null;
    }

    public JSONObject getUserAnswers() {
        return userAnswers;
    }

    public void setUserAnswers(JSONObject userAnswers) {
        this.userAnswers = userAnswers;
    }

    /** An entry for every question, empty until answered: the player's resume reads each one. */
    public void initUserAnswers() throws JSONException {
        // Replaces any existing answers object, so answers stored earlier are lost; with no
        // questions loaded the result is an empty object.
        userAnswers = new JSONObject();
        for (QuestionEntity question : questionsList) {
            // Keys are trimmed, matching the trimmed lookups and writes below, so an id with stray
            // spaces still finds its entry.
            userAnswers.put(question.getQuestionId().trim(), new JSONArray());
        }
    }

    /** The stored answer of a question: option ids, match pairs or the numerical value; empty when none. */
    public JSONArray getAnswerJsonArrayByQuestionId(String questionId) {
        // questionId must be non-null. A present entry is the stored array itself, so changing it
        // changes the saved answer; a missing entry yields a new empty array that is not stored.
        JSONArray answer = userAnswers == null ? null : userAnswers.optJSONArray(questionId.trim());
        return answer == null ? new JSONArray() : answer;
    }

    public void putUserAnswerByQuestionId(String questionId, JSONArray answer) throws JSONException {
        // Seeds every loaded question first, so with questions q1, q2 and q3, a first put for q2
        // leaves q1 and q3 as [] and q2 holding the answer.
        if (userAnswers == null) {
            initUserAnswers();
        }
        // Overwrites any earlier answer; writing an empty array makes the question count as
        // unanswered again in getAnsweredCount.
        userAnswers.put(questionId.trim(), answer);
    }

    /** How many questions have a non-empty answer. */
    public int getAnsweredCount() {
        int count = 0;
        if (userAnswers != null) {
            // Walks the stored keys, not questionsList, so an answer under an id missing from the
            // list still counts; for example {q1:[a], q2:[], q3:[b,c]} gives 2.
            for (Iterator<String> keys = userAnswers.keys(); keys.hasNext(); ) {
                // optJSONArray returns null for a value that is not an array, and such a value is
                // not counted.
                JSONArray answer = userAnswers.optJSONArray(keys.next());
                if (answer != null && answer.length() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getTotalQuestionCount() {
        return questionsList.size();
    }

    public QuestionEntity getQuestionByIndex(int index) {
        // An out-of-range index returns null instead of throwing; with 5 questions, index 5 or -1
        // gives null, so callers must check for it.
        return index >= 0 && index < questionsList.size() ? questionsList.get(index) : null;
    }

    public ArrayList<QuestionEntity> getQuestionsList() {
        // Returns the live list, so a caller's changes to it change the manager's questions.
        return questionsList;
    }

    public void setQuestionsList(ArrayList<QuestionEntity> questionsList) {
        // Kept as given, not copied; a null list would make getTotalQuestionCount and
        // initUserAnswers throw.
        this.questionsList = questionsList;
    }

    public ArrayList<String> getObjectiveList() {
        return objectiveList;
    }

    public void setObjectiveList(ArrayList<String> objectiveList) {
        this.objectiveList = objectiveList;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getAssessmentTitle() {
        return assessmentTitle;
    }

    public void setAssessmentTitle(String assessmentTitle) {
        this.assessmentTitle = assessmentTitle;
    }

    public String getAssessmentType() {
        return assessmentType;
    }

    public void setAssessmentType(String assessmentType) {
        this.assessmentType = assessmentType;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getCourseTocItemIndex() {
        return courseTocItemIndex;
    }

    public void setCourseTocItemIndex(String courseTocItemIndex) {
        this.courseTocItemIndex = courseTocItemIndex;
    }

    public String getPostSubmitMessage() {
        return postSubmitMessage;
    }

    public void setPostSubmitMessage(String postSubmitMessage) {
        this.postSubmitMessage = postSubmitMessage;
    }

    public String getAssessmentInstruction() {
        return assessmentInstruction;
    }

    public void setAssessmentInstruction(String assessmentInstruction) {
        this.assessmentInstruction = assessmentInstruction;
    }

    public boolean isSolutionMode() {
        return solutionMode;
    }

    public void setSolutionMode(boolean solutionMode) {
        this.solutionMode = solutionMode;
    }

    public boolean isCourseQuiz() {
        return courseQuiz;
    }

    public void setCourseQuiz(boolean courseQuiz) {
        this.courseQuiz = courseQuiz;
    }

    public boolean isCourseDownloaded() {
        return courseDownloaded;
    }

    public void setCourseDownloaded(boolean courseDownloaded) {
        this.courseDownloaded = courseDownloaded;
    }

    public boolean isControlledFlow() {
        return controlledFlow;
    }

    public void setControlledFlow(boolean controlledFlow) {
        this.controlledFlow = controlledFlow;
    }

    public boolean isInstantReport() {
        return instantReport;
    }

    public void setInstantReport(boolean instantReport) {
        this.instantReport = instantReport;
    }

    /** Milliseconds the attempt may still run (the test's time less a resumed attempt's). */
    public long getAssessmentTime() {
        return assessmentTime;
    }

    /**
     * Stored as given with no subtraction here; the caller passes the remaining time already
     * reduced by previousAttemptTime.
     */
    public void setAssessmentTime(long assessmentTime) {
        this.assessmentTime = assessmentTime;
    }

    /** Milliseconds already spent in a resumed attempt. */
    public long getPreviousAttemptTime() {
        return previousAttemptTime;
    }

    public void setPreviousAttemptTime(long previousAttemptTime) {
        this.previousAttemptTime = previousAttemptTime;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    /** Minutes that must pass before the test may be submitted. */
    public int getMinimumSubmitTime() {
        return minimumSubmitTime;
    }

    /**
     * Held in minutes while the times above are in milliseconds, so convert before comparing; for
     * example, 5 minutes is 300000 ms.
     */
    public void setMinimumSubmitTime(int minimumSubmitTime) {
        this.minimumSubmitTime = minimumSubmitTime;
    }

    public LinkedHashMap<String, String> getKeyEncodingMap() {
        return keyEncodingMap;
    }

    public void setKeyEncodingMap(LinkedHashMap<String, String> keyEncodingMap) {
        // Stored as given, and getKeyEncodingMap hands back this same map, which clearData
        // replaces with a new empty one.
        this.keyEncodingMap = keyEncodingMap;
    }

    public JSONObject getAssessmentResource() {
        // Null before a set and after clearData, so callers must check for it.
        return assessmentResource;
    }

    public void setAssessmentResource(JSONObject assessmentResource) {
        this.assessmentResource = assessmentResource;
    }
}
