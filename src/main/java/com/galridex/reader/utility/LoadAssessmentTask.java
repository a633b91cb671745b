/*
 * Loads one assessment either for play or for solution review, then opens the player screen.
 * onPreExecute shows a blocking progress dialog. doInBackground gets the assessment JSON from the
 * network, from an SD-card course folder or from a downloaded course; in solution mode it also
 * fetches the user's report and colours each option and remark. parseAssessmentResponse must run
 * after assessmentResource, and answeresJsonObject where there is one, are set. It fills the
 * question list, objectives, timings and language encodings held in this task's fields.
 * doInBackground returns a string code, and onPostExecute branches on it: the login screen, a
 * status dialog, an error toast, or copying the fields into the data manager and starting the
 * player.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import androidx.documentfile.provider.DocumentFile;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentPlayerActivity2;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.entities.OptionsEntity;
import com.galridex.reader.entities.QuestionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask instance can be executed only once, so each load needs a new task. The fields below
 * are written on the worker thread in doInBackground and read on the main thread in onPostExecute,
 * after the worker has finished.
 */
public class LoadAssessmentTask extends AsyncTask<Void, String, String> {
    /**
     * Used for strings, colours, dialogs and starting activities. When closeParentFlag is set and
     * this is a CourseAssessmentAnalyticsActivity, that activity is finished once loading ends.
     */
    private Context context;
    private String assessmentId = "";

    private String assessmentTitle = "";

    /**
     * After parsing, assessmentTime holds the play duration in milliseconds. previousAttemptTime
     * is read from the incomplete attempt's totalTime, only for non-course quizzes, and is
     * subtracted from that duration for non-live assessments.
     */
    private long assessmentTime = 0, previousAttemptTime = 0;
    private String postSubmitMessage = "";

    /**
     * Read from the resource's minTime key and defaults to 0 when absent. It is handed to the data
     * manager unchanged.
     */
    private int minimumSubmitTime;

    private String assessmentInstruction = "";

    /**
     * Maps a language key to its encoding name. "def" is the default language, set per question
     * from defEncoding or else "unicode", plus one entry per key in a question's lang object.
     * Insertion order means "def" is visited first in addQuestionToQuestionList, so the
     * default-language entities exist before other languages are filled into them. The map is not
     * cleared between questions, so keys from earlier questions are also visited for later ones.
     */
    private LinkedHashMap<String, String> mKeyEncodingMap = new LinkedHashMap<String, String>();

    /**
     * Filled in sorted order by addQuestionToQuestionList, with one entity per inner question for
     * grouped questions. The language pass and the solution-mode annotation both address entities
     * by their position in this list.
     */
    private ArrayList<QuestionEntity> questionsList = new ArrayList<QuestionEntity>();
    /**
     * Objectives in chapter order as read by parseAssessmentResponse. A question's position in the
     * objective sort is the index of its objective in this list.
     */
    private ArrayList<String> objectives = new ArrayList<>();

    /**
     * The text shown by showResultMessage when the result is "preLive" or "postLive".
     */
    private String mStatusMessage = "";
    /**
     * Read from the resource's type key, with "practice" as the default. "live" switches on
     * instant-report handling and stops the previous-attempt time being subtracted.
     */
    private String assessmentType = "";
    private boolean instantReport = false;

    /**
     * isCourseQuiz is set to true only by the course constructor. It adds courseId to requests,
     * enables the local course loading paths and skips the incomplete-attempt restore.
     */
    private boolean isCourseQuiz = false,
            isCourseDownloaded = false,
            isControlledFlow = false;
    private String mCourseId = "";
    private String mCourseType = "";
    private String mCourseTocItemIndex = "";

    /**
     * Chooses the report-and-annotate path in doInBackground instead of the normal load path.
     */
    private boolean mSolutionMode;

    /**
     * Set at the start of parseAssessmentResponse and used as the base for end-time arithmetic. It
     * stays null if parsing never ran, in which case onPostExecute passes the current time
     * instead.
     */
    private Date startDate2;

    /**
     * Names the report object read from the solution response. The first constructor sets it from
     * its topic argument; when it is empty, doInBackground picks "liveReport" if the response has
     * that key, otherwise "practiceReport".
     */
    String keyType = "";

    /**
     * When true, a parent CourseAssessmentAnalyticsActivity is finished in onPostExecute before
     * the next screen opens.
     */
    private boolean closeParentFlag = false;

    /**
     * Obtained at construction. parseAssessmentResponse stores restored user answers in it during
     * background work, and onPostExecute clears it and fills it with this task's fields.
     */
    private AssessmentDataManager mDataManager = AssessmentDataManager.getFreshInstance();

    /**
     * Reads an assessment's JSON by id from a local course, either a plain directory path or a
     * DocumentFile folder.
     */
    private CourseDecryptManager mCourseDecryptManager;
    /**
     * assessmentResource is the root object that parseAssessmentResponse reads. answeresJsonObject
     * maps each question id to its answer object; it stays null when no answers were loaded, and
     * then addQuestionToQuestionList skips correct options and solution text.
     */
    private JSONObject assessmentResource, answeresJsonObject;

    /**
     * Public so a caller can supply a dialog before execution. onPreExecute creates one if none is
     * set, and onPostExecute dismisses it and clears the reference.
     */
    public ProgressDialog progressDialog;

    /**
     * Constructor for an assessment outside a course, so isCourseQuiz stays false. The topic
     * argument becomes keyType, and an empty topic lets doInBackground derive it from the solution
     * response.
     */
    public LoadAssessmentTask(Context context, String title, String id,
                              boolean solutionMode, String topic) {
        this.context = context;
        assessmentTitle = title;
        assessmentId = id;
        mSolutionMode = solutionMode;
        this.keyType = topic;
        questionsList.clear();
        // Replaces the StrictMode thread policy of the thread that builds the task with one that
        // permits every operation. The new policy stays on that thread after the task is done.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Constructor for a quiz inside a course. It records the course id, type, download state,
     * controlled flow and table-of-contents index that the loading paths and the data manager use.
     */
    public LoadAssessmentTask(Context context, String title, String id, String courseId, String courseType, boolean solutionMode, boolean isCourseDownloaded, boolean isCloseParent, boolean isControlledCourse, String tocItemIndex) {
        this.context = context;
        assessmentTitle = title;
        assessmentId = id;
        mSolutionMode = solutionMode;
        isCourseQuiz = true;
        mCourseId = courseId;
        mCourseType = courseType;
        this.isCourseDownloaded = isCourseDownloaded;
        closeParentFlag = isCloseParent;
        isControlledFlow = isControlledCourse;
        mCourseTocItemIndex = tocItemIndex;
        questionsList.clear();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Runs on the main thread before doInBackground. An existing dialog is reused, and a new one
     * cannot be cancelled or dismissed by touch, so the user cannot leave the screen mid-load.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        // The loading message is formatted with the assessment title.
        progressDialog.setMessage(context
                .getString(R.string.loading2, assessmentTitle));
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

    }

    // doInBackground(Params... params)
    // Override this method to perform a computation on a background thread.
    @Override
    protected String doInBackground(Void... params) {
        // Starts at Utility.NULL_STATUS_CODE, so if no request completes on the normal path, the
        // 200 check below fails and the result is "no_data".
        ServiceResponse response = new ServiceResponse("",
                Utility.NULL_STATUS_CODE);

        // One parameter map is shared by every request in this call. courseId is added only for
        // course quizzes.
        Map<String, String> urlParams = new HashMap<String, String>();

        // Solution mode fetches the user's attempt, builds the answer lookup, parses the questions
        // and then marks each question as right, wrong or skipped.
        if (mSolutionMode) {
            if (isCourseQuiz)
                urlParams.put("courseId", mCourseId);

            ServiceResponse solutionResponse = null;
            try {
                // The users endpoint returns the assessment together with the user's report, so a
                // single request serves both parsing and annotation.
                solutionResponse = ApiClient.doGetRequest("v1/assessments/"
                        + assessmentId + "/users", urlParams, true);

                assessmentResource = new JSONObject(solutionResponse
                        .getResponse()).getJSONObject("assessment");

                JSONArray answerArray = assessmentResource.getJSONObject(
                        "galridex:resource").getJSONObject("galridex:answers")
                        .getJSONArray("answer");

                // Keyed by questionId so addQuestionToQuestionList can look up each question's
                // correct options and solution text. If a questionId repeats, JSONObject.put keeps
                // the later answer.
                answeresJsonObject = new JSONObject();
                for (int i = 0; i < answerArray.length(); i++) {
                    JSONObject obj = answerArray.getJSONObject(i);
                    answeresJsonObject.put(obj.getString("questionId"), obj);
                }
                // keyType is derived only when the constructor left it empty, which is always the
                // case for course quizzes.
                if (keyType.length() == 0) {
                    if (new JSONObject(solutionResponse.getResponse())
                            .has("liveReport"))
                        keyType = "liveReport";
                    else
                        keyType = "practiceReport";
                }


            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while fetching or reading the answers gives "no_data", and
                // onPostExecute shows the error toast.
                return "no_data";
            }

            // Fills questionsList. The loop below then annotates those same entities with remarks,
            // list colours and option colours.
            parseAssessmentResponse();
            JSONArray correctQuestionsArray, inCorrectQuestionsArray;
            JSONObject userSelectedOptionsJsonObject = null;
            try {
                // Every lookup re-parses the response and reads the report under keyType, then
                // userQuestionLevelReport, first element. A missing key throws and goes to the
                // outer catch.
                correctQuestionsArray = new JSONObject(
                        solutionResponse.getResponse()).getJSONObject(
                        keyType).getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0).getJSONArray("correctQuestionIds");
                inCorrectQuestionsArray = new JSONObject(
                        solutionResponse.getResponse()).getJSONObject(
                        keyType).getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0).getJSONArray("incorrectQuestionIds");
                // userSelectedOptions comes either as an array or as an object. An array goes
                // through Utility.toJSONObject, and both shapes are then read below by trimmed
                // question id.
                if (new JSONObject(solutionResponse.getResponse())
                        .getJSONObject(keyType)
                        .getJSONArray("userQuestionLevelReport")
                        .getJSONObject(0).get("userSelectedOptions") instanceof JSONArray) {
                    userSelectedOptionsJsonObject = Utility
                            .toJSONObject(new JSONObject(solutionResponse
                                    .getResponse()).getJSONObject(keyType)
                                    .getJSONArray("userQuestionLevelReport")
                                    .getJSONObject(0)
                                    .getJSONArray("userSelectedOptions"));
                } else {
                    userSelectedOptionsJsonObject = new JSONObject(
                            solutionResponse.getResponse())
                            .getJSONObject(keyType)
                            .getJSONArray("userQuestionLevelReport")
                            .getJSONObject(0)
                            .getJSONObject("userSelectedOptions");
                }

                // Maps an option's position to its letter for the remarks: position 0 is A and
                // position 3 is D.
                char choice[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G',
                        'H', 'I', 'J', 'K', 'L', 'M', 'N','O','P'};

                // Each question is classed as correct if its id is in correctQuestionIds, as
                // incorrect if it is in incorrectQuestionIds, and as skipped otherwise. An
                // exception on any question stops the loop, and the method still returns "true",
                // so the player opens with the questions annotated up to that point.
                for (int i = 0; i < questionsList.size(); i++) {
                    QuestionEntity questionEntity = questionsList
                            .get(i);
                    String qid = questionEntity.getQuestionId();
                    // Every question needs an entry in the selected-options object, even a skipped
                    // one; a missing id throws here.
                    JSONArray userDBSelectedOptionJsonArray = userSelectedOptionsJsonObject
                            .getJSONArray(qid.trim());

                    String myOptionName = "", correctOptionName = "";
                    // addQuestionToQuestionList stored the correct option ids as a JSON array
                    // string, so they are parsed back here for membership checks.
                    JSONArray correctOptionsJsonArray = new JSONArray(
                            questionEntity.getCorrectOption());

                    if (checkJsonArrayContainsString(
                            correctQuestionsArray, qid)) {
                        questionEntity
                                .setSolutionRemark(context
                                        .getResources()
                                        .getString(
                                                R.string.right_question_remark));
                        questionEntity.setReviseListColor(context
                                .getResources().getColor(
                                        R.color.green_button));
                        // For a correctly answered objective question, the options the user chose
                        // are coloured green.
                        if (questionEntity.getQuestionType().equals(
                                "objective")) {

                            // Highlight the options
                            try {
                                for (byte y = 0; y < userDBSelectedOptionJsonArray
                                        .length(); y++) {
                                    String userSelectedOptionId = userDBSelectedOptionJsonArray
                                            .getString(y);
                                    for (byte k = 0; k < questionEntity
                                            .getOptions().size(); k++) {
                                        if (questionEntity
                                                .getOptions().get(k)
                                                .getOptionId()
                                                .equals(userSelectedOptionId)) {
                                            questionEntity.getOptions()
                                                    .get(k)
                                                    .setColor(
                                                            context.getResources()
                                                                    .getColor(
                                                                            R.color.green_button));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (questionEntity.getQuestionType()
                                .equals("multichoice")) {
                            // For a correct multichoice question, each chosen option is green if
                            // it is among the correct ids and red otherwise, and its letter is
                            // appended. Example: options o1 to o4 and chosen o1, o3 give
                            // myOptionName "A,C,".
                            try {
                                for (byte y = 0; y < userDBSelectedOptionJsonArray
                                        .length(); y++) {
                                    String userSelectedOptionId = userDBSelectedOptionJsonArray
                                            .getString(y);
                                    for (byte k = 0; k < questionEntity
                                            .getOptions().size(); k++) {
                                        if (questionEntity
                                                .getOptions().get(k)
                                                .getOptionId()
                                                .equals(userSelectedOptionId)) {

                                            if (checkJsonArrayContainsString(
                                                    correctOptionsJsonArray,
                                                    userSelectedOptionId)) {
                                                questionEntity
                                                        .getOptions()
                                                        .get(k)
                                                        .setColor(
                                                                context.getResources()
                                                                        .getColor(
                                                                                R.color.green_button));
                                            } else {
                                                questionEntity
                                                        .getOptions()
                                                        .get(k)
                                                        .setColor(
                                                                context.getResources()
                                                                        .getColor(
                                                                                R.color.red));
                                            }
                                            myOptionName += choice[k];
                                            myOptionName += ",";
                                        }
                                    }
                                }
                                // Correct letters follow the order of the correct-id array, not
                                // the option order. Example: correct ["o4","o2"] gives "D,B,".
                                for (byte z = 0; z < correctOptionsJsonArray
                                        .length(); z++) {
                                    String option = correctOptionsJsonArray
                                            .getString(z);
                                    for (byte p = 0; p < questionEntity
                                            .getOptions()
                                            .size(); p++) {
                                        if (questionEntity
                                                .getOptions()
                                                .get(p)
                                                .getOptionId()
                                                .equals(option)) {
                                            correctOptionName += choice[p];
                                            correctOptionName += ",";

                                        }
                                    }
                                }
                                // Removes each trailing comma: "A,C," becomes "A,C", giving
                                // "Correct Options:A,C | Your Answers:A,C".
                                questionEntity
                                        .setSolutionRemark("Correct Options:"
                                                + correctOptionName
                                                .substring(
                                                        0,
                                                        correctOptionName
                                                                .length() - 1)
                                                + " | Your Answers:"
                                                + myOptionName
                                                .substring(
                                                        0,
                                                        myOptionName
                                                                .length() - 1));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else {

                        // Questions in incorrectQuestionIds get the wrong remark and red list
                        // colour. Questions in neither list fall to the skipped branch.
                        if (checkJsonArrayContainsString(
                                inCorrectQuestionsArray,
                                qid)) {
                            questionEntity
                                    .setSolutionRemark(context
                                            .getResources()
                                            .getString(
                                                    R.string.wrong_question_remark));
                            questionEntity.setReviseListColor(context
                                    .getResources().getColor(R.color.red));
                            // For a wrong objective question, the chosen options turn red first
                            // and the correct ones turn green afterwards. An option that is both
                            // chosen and correct therefore ends up green.
                            if (questionEntity.getQuestionType()
                                    .equals("objective")) {
                                try {
                                    for (byte y = 0; y < userDBSelectedOptionJsonArray
                                            .length(); y++) {
                                        String userSelectedOptionId = userDBSelectedOptionJsonArray
                                                .getString(y);
                                        for (byte k = 0; k < questionEntity
                                                .getOptions().size(); k++) {
                                            if (questionEntity
                                                    .getOptions().get(k)
                                                    .getOptionId()
                                                    .equals(userSelectedOptionId)) {
                                                questionEntity
                                                        .getOptions()
                                                        .get(k)
                                                        .setColor(
                                                                context.getResources()
                                                                        .getColor(
                                                                                R.color.red));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Highlight the correct options
                                for (byte z = 0; z < correctOptionsJsonArray
                                        .length(); z++) {
                                    String option = correctOptionsJsonArray
                                            .getString(z);
                                    for (byte p = 0; p < questionEntity
                                            .getOptions()
                                            .size(); p++) {
                                        if (questionEntity
                                                .getOptions()
                                                .get(p)
                                                .getOptionId()
                                                .equals(option)) {
                                            questionEntity
                                                    .getOptions()
                                                    .get(p)
                                                    .setColor(
                                                            context.getResources()
                                                                    .getColor(
                                                                            R.color.green_button));
                                        }
                                    }
                                }
                            } else {
                                if (questionEntity.getQuestionType().equals(
                                        "multichoice")) {
                                    // Set when any chosen option is not a correct one. Only then
                                    // is the remark replaced with letters; if the user chose only
                                    // correct options but not all of them, the remark stays
                                    // wrong_question_remark.
                                    boolean markQuestionWrong = false;
                                    try {
                                        for (byte y = 0; y < userDBSelectedOptionJsonArray
                                                .length(); y++) {
                                            String userSelectedOptionId = userDBSelectedOptionJsonArray
                                                    .getString(y);
                                            for (byte k = 0; k < questionEntity
                                                    .getOptions().size(); k++) {
                                                if (questionEntity
                                                        .getOptions().get(k)
                                                        .getOptionId()
                                                        .equals(userSelectedOptionId)) {

                                                    if (checkJsonArrayContainsString(
                                                            correctOptionsJsonArray,
                                                            userSelectedOptionId)) {
                                                        questionEntity
                                                                .getOptions()
                                                                .get(k)
                                                                .setColor(
                                                                        context.getResources()
                                                                                .getColor(
                                                                                        R.color.green_button));
                                                    } else {
                                                        questionEntity
                                                                .getOptions()
                                                                .get(k)
                                                                .setColor(
                                                                        context.getResources()
                                                                                .getColor(
                                                                                        R.color.red));
                                                        markQuestionWrong = true;
                                                    }
                                                    myOptionName += choice[k];
                                                    myOptionName += ",";
                                                }
                                            }
                                        }
                                        if (markQuestionWrong) {
                                            for (byte z = 0; z < correctOptionsJsonArray
                                                    .length(); z++) {
                                                String option = correctOptionsJsonArray
                                                        .getString(z);
                                                for (byte p = 0; p < questionEntity
                                                        .getOptions()
                                                        .size(); p++) {
                                                    if (questionEntity
                                                            .getOptions()
                                                            .get(p)
                                                            .getOptionId()
                                                            .equals(option)) {
                                                        correctOptionName += choice[p];
                                                        correctOptionName += ",";

                                                    }
                                                }
                                            }
                                            questionEntity
                                                    .setSolutionRemark("Correct Options:"
                                                            + correctOptionName
                                                            .substring(
                                                                    0,
                                                                    correctOptionName
                                                                            .length() - 1)
                                                            + " | Your Answers:"
                                                            + myOptionName
                                                            .substring(
                                                                    0,
                                                                    myOptionName
                                                                            .length() - 1));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        } else {
                            // Skipped questions get the skipped remark and blue list colour. For
                            // objective and multichoice questions, the correct options are also
                            // marked green so the answer is visible.
                            questionEntity
                                    .setSolutionRemark(context
                                            .getResources()
                                            .getString(
                                                    R.string.skipped_question_remark));
                            questionEntity.setReviseListColor(context
                                    .getResources().getColor(
                                            R.color.galridex_blue));
                            if (questionEntity.getQuestionType().equals(
                                    "objective")
                                    || questionEntity.getQuestionType()
                                    .equals("multichoice")) {
                                for (byte z = 0; z < correctOptionsJsonArray
                                        .length(); z++) {
                                    String option = correctOptionsJsonArray
                                            .getString(z);
                                    for (byte p = 0; p < questionEntity
                                            .getOptions()
                                            .size(); p++) {
                                        if (questionEntity
                                                .getOptions()
                                                .get(p)
                                                .getOptionId()
                                                .equals(option)) {
                                            questionEntity
                                                    .getOptions()
                                                    .get(p)
                                                    .setColor(
                                                            context.getResources()
                                                                    .getColor(
                                                                            R.color.green_button));

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Annotation errors still give "true", so the player opens with whatever was
                // annotated.
                e.printStackTrace();
                return "true";
            }
            return "true";
        }

        //load from offline path for course quizes or start dwnloading for course quizes
        try {

            // Course quizzes try the local copies first: an SD-card course, then a downloaded
            // course. Only if neither produces JSON does the code fall back to a network fetch
            // with courseId.
            if (isCourseQuiz) {
                //if course quiz is offline
                if (mCourseType.equalsIgnoreCase("sdcard")) {
                    // When the stored base path is a content URI, the course folder is resolved
                    // through a document tree; otherwise it is treated as a plain directory.
                    String downloadedBooksBasePath = SessionUtility
                            .getInstance(context).getDownloadedBooksBasePath("sdcard");
                    DocumentFile pickedDir = null;
                    if (downloadedBooksBasePath.startsWith("content")) {
                        Uri uri = Uri.parse(downloadedBooksBasePath);
                        DocumentFile directory = DocumentFile.fromTreeUri(context, uri);
                        // First looks for an exact course-id folder, then takes the first entry
                        // whose name contains the course id. If nothing matches, pickedDir stays
                        // null and is passed on as is.
                        DocumentFile imagesFile = directory.findFile(mCourseId);
                        if (imagesFile == null) {
                            DocumentFile sdCardFile[] = directory.listFiles();
                            if (sdCardFile != null) {
                                for (DocumentFile file : sdCardFile) {
                                    if (file.getName().contains(mCourseId)) {
                                        imagesFile = directory.findFile(file.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        pickedDir = imagesFile;
                        mCourseDecryptManager = CourseDecryptManager.getInstance(context, mCourseId, pickedDir);
                    } else
                        mCourseDecryptManager = CourseDecryptManager.getInstance(
                                mCourseId, downloadedBooksBasePath + File.separator
                                        + mCourseId);

                    // Any read or parse failure here goes to the outer catch. response then still
                    // has the null status, so the result is "no_data".
                    assessmentResource = new JSONObject(mCourseDecryptManager.getJsonById(assessmentId));

                    JSONArray answerArray = assessmentResource.getJSONObject(
                            "galridex:resource").getJSONObject("galridex:answers")
                            .getJSONArray("answer");

                    answeresJsonObject = new JSONObject();
                    for (int i = 0; i < answerArray.length(); i++) {
                        JSONObject obj = answerArray.getJSONObject(i);
                        answeresJsonObject.put(obj.getString("questionId"), obj);
                    }
                    parseAssessmentResponse();
                    // SD-card quizzes return after parsing, with no status checks and no network
                    // request.
                    return "true";

                }
                // For controlled flows and normal course types, a validity request is sent before
                // any local load. The code continues whatever that request returns.
                if (isControlledFlow || Utility.isNormalCourse(mCourseType)) {
                    ApiClient.doGetRequest("courses/" + mCourseId
                            + "/assessments/" + assessmentId + "/isValid", urlParams, true);
                }

                if (isCourseDownloaded) {
                    // Downloaded courses are stored under base/userId/courseId for the course
                    // type's base path.
                    String baseCoursesPath = SessionUtility.getInstance(context)
                            .getDownloadedBooksBasePath(mCourseType)
                            + File.separator
                            + ApplicationLevel.getInstance().getUserId_2()
                            + File.separator + mCourseId;

                    mCourseDecryptManager = CourseDecryptManager.getInstance(
                            mCourseId, baseCoursesPath);
                    String assessmentJsonString = mCourseDecryptManager
                            .getJsonById(assessmentId);

                    // An empty string means the assessment is not in the downloaded copy, so
                    // control falls through to the network fetch below.
                    if (!assessmentJsonString.isEmpty()) {
                        assessmentResource = new JSONObject(assessmentJsonString);

                        JSONArray answerArray = assessmentResource.getJSONObject(
                                "galridex:resource").getJSONObject("galridex:answers")
                                .getJSONArray("answer");
                        answeresJsonObject = new JSONObject();
                        for (int i = 0; i < answerArray.length(); i++) {
                            JSONObject obj = answerArray.getJSONObject(i);
                            answeresJsonObject.put(obj.getString("questionId"), obj);
                        }
                        parseAssessmentResponse();
                        return "true";
                    }
                }
                urlParams.put("courseId", mCourseId);
                response = ApiClient.doGetRequest("v1/assessments/"
                        + assessmentId, urlParams, true);
            } else {
                response = ApiClient.doGetRequest("v1/assessments/"
                        + assessmentId, urlParams, true);
            }

        } catch (Exception e) {
            // The response keeps the value it had. If no request completed, the initial null
            // status leads to "no_data" below.
            e.printStackTrace();
        }

        // Only a 200 status is parsed; any other, or no answer at all (the server in
        // maintenance), ends in the error toast instead of an empty player.
        if (response != null && response.getStatusCode() == 200) {
            // This exact trimmed body is returned as the result so that onPostExecute sends the
            // user to the login screen.
            if (response.getResponse().trim()
                    .equals("Auth token do not match"))
                return response.getResponse();
            else {
                try {
                    assessmentResource = new JSONObject(response.getResponse());

                    JSONObject jsonObject = assessmentResource
                            .getJSONObject("galridex:resource");

                    // status chooses between a blocking dialog and opening the player. An absent
                    // status falls through to normal parsing.
                    String statusString = assessmentResource.optString("status",
                            "");

                    // The package-name string resource decides whether the build-specific
                    // live-test message is used.
                    String buildName = context.getResources().getString(R.string.packageName);

                    // For builds whose package name contains that marker, a live test is reported
                    // as "preLive". The dialog then shows a computer-only notice with the start
                    // and end times formatted by Date.toString.
                    if (buildName.contains("iitianspace") && statusString.equalsIgnoreCase("live")) {
                        Date testStartDate = new Date(
                                jsonObject.getLong("galridex:startTime"));
                        Date testEndDate = new Date(
                                jsonObject.getLong("galridex:endTime"));

                        mStatusMessage = "You can take this test on computer only. Please use latest version of google chrome browser. The test timings are from " + testStartDate + "  till " + testEndDate;
                        return "preLive";
                    } else if (statusString.equalsIgnoreCase("preLive")) {
                        String testStartDate = Utility
                                .getDate(jsonObject
                                        .getLong("galridex:startTime"), "yyyy-MM-dd'T'HH:mm");
                        String testEndDate = Utility.getDate(jsonObject
                                .getLong("galridex:endTime"), "yyyy-MM-dd'T'HH:mm");
                        mStatusMessage = context
                                .getString(R.string.test_pre_live_status,
                                        testStartDate, testEndDate);
                        if (buildName.contains("iitianspace"))
                            mStatusMessage = "You can take this test on computer only. Please use latest version of google chrome browser. The test timings are from " + testStartDate + "  till " + testEndDate;
                        return statusString;
                    } else if (statusString.equalsIgnoreCase("postLive")) {
                        // Postlive splits three ways. Attempted with results declared gives the
                        // declared message, and for course quizzes the "postLiveCourse" report
                        // dialog. Attempted without results gives the post-submit message or a
                        // default. Not attempted gives the missed-test message with dd/MM/yyyy
                        // hh:mm times.
                        if (assessmentResource.optBoolean("attempted", false)) {
                            // getBoolean throws when resultDeclared is absent, which leads to
                            // "no_data".
                            if (assessmentResource.getBoolean("resultDeclared")) {
                                mStatusMessage = context.getString(R.string.test_result_declared_msg);
                                if (isCourseQuiz)
                                    return "postLiveCourse";
                            } else {
                                mStatusMessage = jsonObject.optString("galridex:postSubmitMessage",context.getString(R.string.test_result_not_declared_msg));
                            }
                        } else {
                            String testStartDate = Utility
                                    .getDate(
                                            jsonObject
                                                    .getLong("galridex:startTime"),
                                            "dd/MM/yyyy hh:mm");
                            String testEndDate = Utility.getDate(jsonObject
                                    .getLong("galridex:endTime"), "dd/MM/yyyy hh:mm");
                            mStatusMessage = context
                                    .getString(
                                            R.string.failed_to_attempt_live_test_msg,
                                            testStartDate, testEndDate);
                        }

                        return statusString;

                    } else if (statusString.equalsIgnoreCase("live")
                            && assessmentResource
                            .optBoolean("attempted", false)) {
                        if (!jsonObject.optString("galridex:postSubmitMessage", "").isEmpty()) {
                            mStatusMessage = jsonObject.optString("galridex:postSubmitMessage", "");
                        } else {
                            mStatusMessage = context.getString(R.string.test_result_not_declared_msg);
                        }
                        return "postLive";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Missing start or end times, or a malformed body, end here as "no_data".
                    return "no_data";
                }

                // Any other status, such as a live test not yet attempted, is parsed and returns
                // "true" so the player opens.
                parseAssessmentResponse();
            }
        } else
            return "no_data";
        return "true";
    }

    /**
     * Runs on the main thread. It dismisses the dialog and may finish the parent before branching
     * on the result code, so every outcome below starts with the dialog gone.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (closeParentFlag && context instanceof CourseAssessmentAnalyticsActivity)
            ((CourseAssessmentAnalyticsActivity) context).finishActivity();

        if (result.equals("Auth token do not match")) {
            // The task is marked cancelled before the login screen is started.
            cancel(true);
            Utility.startLoginActivity(context);
            return;
        }
        if (result.equalsIgnoreCase("postLiveCourse")) {
            showPostCourseResultMessage();
            return;
        }
        if (result.equalsIgnoreCase("preLive")
                || result.equalsIgnoreCase("postLive")
                || result.equalsIgnoreCase("attempt_expired")) {
            showResultMessage();
            return;
        }

        // Any other result, including "true", loads the data manager and starts the player.
        if (!result.equals("no_data")) {

            // The clear runs before every setter, so all the values below are written after it.
            mDataManager.clearData();
            mDataManager.setQuestionsList(questionsList);
            mDataManager.setObjectiveList(objectives);
            mDataManager.setAssessmentId(assessmentId);
            mDataManager.setAssessmentTitle(assessmentTitle);
            mDataManager.setSolutionMode(mSolutionMode);
            mDataManager.setCourseQuiz(isCourseQuiz);
            mDataManager.setCourseDownloaded(isCourseDownloaded);
            mDataManager.setCourseType(mCourseType);
            mDataManager.setControlledFlow(isControlledFlow);
            mDataManager.setCourseId(mCourseId);
            mDataManager.setCourseTocItemIndex(mCourseTocItemIndex);
            mDataManager.setAssessmentTime(assessmentTime);
            mDataManager.setMinimumSubmitTime(minimumSubmitTime);
            mDataManager.setAssessmentType(assessmentType);
            mDataManager.setInstantReport(instantReport);
            mDataManager.setPostSubmitMessage(postSubmitMessage);
            mDataManager.setAssessmentInstruction(assessmentInstruction);
            mDataManager.setKeyEncodingMap(mKeyEncodingMap);
            mDataManager.setPreviousAttemptTime(previousAttemptTime);
            // startDate2 is null when parsing never ran; the current time is passed instead.
            if (startDate2 != null) {
                mDataManager.setStartDate(startDate2.getTime());
            } else {
                mDataManager.setStartDate(new Date().getTime());
            }

            // The raw root object is passed along so the player can read keys this task does not
            // extract.
            mDataManager.setAssessmentResource(assessmentResource);

            Intent intent = new Intent(context,
                    AssessmentPlayerActivity2.class);
            context.startActivity(intent);
        } else {
            Toast.makeText(
                    context,
                    context.getResources().getString(
                            R.string.error_message), Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Offered when a course quiz's results are already declared. Cancel only closes the dialog.
     * View report opens the analytics screen with the assessment and course extras and
     * IS_LIVE_TEST set to true.
     */
    private void showPostCourseResultMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(context
                .getString(R.string.test_result_declared_msg2))
                .setCancelable(true)
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                .setPositiveButton(context.getString(R.string.view_report),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                Intent studentReportIntent = new Intent(
                                        context,
                                        CourseAssessmentAnalyticsActivity.class);
                                studentReportIntent.putExtra(
                                        "ASSESSMENT_id", assessmentId);
                                studentReportIntent.putExtra(
                                        "ASSESSMENT_TITLE", assessmentTitle);
                                studentReportIntent.putExtra(
                                        "ASSESSMENT_TYPE", assessmentType);
                                studentReportIntent.putExtra(
                                        "IS_COURSE_DOWNLOADED",
                                        isCourseDownloaded);
                                studentReportIntent.putExtra(
                                        "IS_CONTROLLED_FLOW",
                                        isControlledFlow);
                                studentReportIntent.putExtra("COURSE_ID",
                                        mCourseId);
                                studentReportIntent.putExtra("COURSE_TYPE",
                                        mCourseType);
                                studentReportIntent.putExtra("INDEX",
                                        mCourseTocItemIndex);
                                studentReportIntent.putExtra("IS_LIVE_TEST", true);

                                // Stored user answers are cleared before the report opens.
                                mDataManager.clearUserAnswers();
                                context.startActivity(studentReportIntent);
                                dialogInterface.dismiss();
                            }
                        }).show();

    }

    /**
     * A dialog with mStatusMessage and a single OK button that only closes it.
     */
    private void showResultMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(mStatusMessage)
                .setCancelable(true)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();

    }

    /**
     * Scans the array in order and stops at the first element whose string value equals value
     * exactly. It returns false for an empty array, and an element that cannot be read is skipped.
     */
    private boolean checkJsonArrayContainsString(JSONArray jsonArray,
                                                 String value) {
        boolean isContained = false;
        int index;
        for (index = 0; index < jsonArray.length(); ++index) {
            try {
                if (jsonArray.getString(index).equals(value)) {
                    isContained = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isContained;
    }

    /**
     * Order of steps: type and post-submit message, objectives, both sorts, incomplete-attempt
     * restore, durations, instruction, then questions. A JSONException stops it partway, leaving
     * the earlier fields set and questionsList partly filled; callers still return "true".
     */
    private void parseAssessmentResponse() {
        // The start time is taken before the durations below, so the end time is measured from
        // this point.
        startDate2 = new Date();
        try {
            assessmentType = assessmentResource.getJSONObject(
                    "galridex:resource").optString("galridex:type", "practice");
            postSubmitMessage = assessmentResource.getJSONObject(
                    "galridex:resource").optString("galridex:postSubmitMessage", "");
            // A missing questions object throws here, before any question is added.
            JSONObject questionsObject = assessmentResource.getJSONObject(
                    "galridex:resource").getJSONObject("galridex:questions");

            // "galridex:chapter" can be either an array or a single object
            if (assessmentResource.getJSONObject("galridex:resource")
                    .getJSONObject("galridex:chapters").get("galridex:chapter") instanceof JSONArray) {
                // "galridex:chapter" and "galridex:objective" each come either as an array or as a
                // single value. Both shapes are flattened into objectives. The list order defines
                // the order used by the objective sort.
                JSONArray chaptersArray = assessmentResource.getJSONObject(
                        "galridex:resource").getJSONObject("galridex:chapters")
                        .getJSONArray("galridex:chapter");
                for (byte i = 0; i < chaptersArray.length(); i++) {
                    JSONObject objectivesObject = chaptersArray.getJSONObject(i)
                            .getJSONObject("galridex:objectives");
                    if (objectivesObject.get("galridex:objective") instanceof JSONArray) {
                        JSONArray objectivesArray = objectivesObject.getJSONArray("galridex:objective");

                        for (byte j = 0; j < objectivesArray.length(); j++) {
                            objectives.add(objectivesArray.getString(j));
                        }
                    } else {
                        objectives.add(objectivesObject.getString("galridex:objective"));
                    }
                }
            } else {
                JSONObject objectivesObject = assessmentResource.getJSONObject(
                        "galridex:resource").getJSONObject("galridex:chapters")
                        .getJSONObject("galridex:chapter")
                        .getJSONObject("galridex:objectives");
                // In the single-chapter case, a missing "galridex:objective" goes to the else
                // branch, where getString throws and parsing stops.
                if (objectivesObject.has("galridex:objective") && objectivesObject.get("galridex:objective") instanceof JSONArray) {
                    JSONArray objectivesArray = objectivesObject.getJSONArray("galridex:objective");

                    for (byte j = 0; j < objectivesArray.length(); j++) {
                        objectives.add(objectivesArray.getString(j));
                    }
                } else {
                    objectives.add(objectivesObject.getString("galridex:objective"));
                }
            }
            //Sort assessment questions by sequence, then objective wise
            JSONArray sortedQuestionsArray = sortAssessmentQuestionsByObjective(sortAssessmentQuestionsBySequence(questionsObject.getJSONArray("question")), objectives);
            //Get the user's incomplete attempt time taken
            if (!isCourseQuiz && assessmentResource.has("incompleteAttempt")) {
                // Restores a paused non-course attempt. Its elapsed time is kept for the non-live
                // duration cut, and its selected options go to the data manager.
                previousAttemptTime = assessmentResource.getJSONObject("incompleteAttempt").getLong("totalTime");
                mDataManager.setUserAnswers(assessmentResource.getJSONObject("incompleteAttempt").getJSONObject("selectedOptions"));
            }
            // galridex:totaltime is in minutes and is converted to milliseconds. For example, 30
            // becomes 1,800,000, and 1.5 becomes 90,000. A missing value gives 0.
            assessmentTime = (long) (assessmentResource.getJSONObject(
                    "galridex:resource").optDouble("galridex:totaltime", 0) * 60 * 1000);
            // Read as an int from minTime; a missing value gives 0.
            minimumSubmitTime = assessmentResource.getJSONObject(
                    "galridex:resource").optInt("galridex:minTime", 0);
            // The end time is the start time plus the full duration. For non-live types it is
            // shortened below.
            Date assessmentEndTime = new Date(startDate2.getTime()
                    + assessmentTime);

            // instantReport is true only for live assessments that set
            // galridex:generateResultsInstantly to true. Every other type forces it off.
            if (assessmentType.equalsIgnoreCase("live")) {
                if (assessmentResource.getJSONObject("galridex:resource").has("galridex:generateResultsInstantly") && assessmentResource.getJSONObject("galridex:resource").getBoolean("galridex:generateResultsInstantly"))
                    instantReport = true;
            } else {
                //In case practice assessment check previous attempt duration
                assessmentEndTime = new Date(assessmentEndTime.getTime() - previousAttemptTime);
                instantReport = false;
            }
            // Converts the end time back into a duration. Example: 30 minutes is 1,800,000 ms; a
            // practice test with previousAttemptTime 600,000 ends with 1,200,000 ms left, while a
            // live test keeps 1,800,000.
            assessmentTime = (assessmentEndTime.getTime() - startDate2.getTime());

            // The instruction is optional and keeps its previous value when absent.
            if (assessmentResource.getJSONObject("galridex:resource").has(
                    "galridex:instruction")) {
                assessmentInstruction = assessmentResource.getJSONObject(
                        "galridex:resource").getString("galridex:instruction");
            }
            // Cleared so a second parse does not append duplicates. objectives and mKeyEncodingMap
            // are not cleared here.
            questionsList.clear();
            for (int i = 0; i < sortedQuestionsArray.length(); i++) {
                JSONObject questionObject = sortedQuestionsArray.getJSONObject(i);

                // Each question resets the default encoding, so the value in force for a question
                // is its own defEncoding, or "unicode" when it has none.
                if (questionObject.has("defEncoding"))
                    mKeyEncodingMap.put("def", questionObject.getString("defEncoding"));
                else
                    mKeyEncodingMap.put("def", "unicode");
                if (questionObject.has("lang")) {
                    // Adds one entry per language key of this question. Keys already present from
                    // earlier questions are overwritten but keep their original position.
                    Iterator<String> keys = questionObject.getJSONObject("lang").keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        mKeyEncodingMap.put(key, questionObject
                                .getJSONObject("lang").getJSONObject(key)
                                .getString("encoding"));
                    }
                }
                // Runs after the encoding map is updated, because addQuestionToQuestionList makes
                // one pass per map entry.
                addQuestionToQuestionList(questionObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sort the assessment question Array objective wise
     *
     * @param questionsListArray data of questionArray(from json)
     * @param objectiveArray     objective ArrayList
     * @return Sorted question array
     * @throws JSONException
     */
    private JSONArray sortAssessmentQuestionsByObjective(final JSONArray questionsListArray, final ArrayList<String> objectiveArray) throws JSONException {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonArrayToSort = new ArrayList<JSONObject>();

        for (int i = 0; i < questionsListArray.length(); i++) {
            jsonArrayToSort.add(questionsListArray.getJSONObject(i));
        }

        // A group is placed by its first inner question's objective, trimmed. Each question
        // compares by the index of its objective in the objectives list; an objective not in the
        // list has index -1 and comes before all listed ones. Collections.sort is stable, so the
        // sequence order holds within one objective. Example: objectives [X, Y] and questions Y1,
        // X1, Y2 give X1, Y1, Y2.
        Collections.sort(jsonArrayToSort, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
                String valA = "";
                String valB = "";

                try {
                    if (jsonObjectA.has("questiongroup") && jsonObjectA.getString("questiongroup").equals("true"))
                        valA = jsonObjectA.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    else
                        valA = jsonObjectA.getString("galridex:objective");

                    if (jsonObjectB.has("questiongroup") && jsonObjectB.getString("questiongroup").equals("true"))
                        valB = jsonObjectB.getJSONArray("question").getJSONObject(0).getString("galridex:objective").trim();
                    else
                        valB = jsonObjectB.getString("galridex:objective");

                    if (objectiveArray.indexOf(valA) == objectiveArray.indexOf(valB)) {
                        return 0;
                    }
                    return objectiveArray.indexOf(valA) > objectiveArray.indexOf(valB) ? 1 : -1;
                } catch (Exception e) {
                    //do nothing
                }
                // Missing objective keys make the two questions compare equal.
                return 0;
            }
        });
        // Copies the sorted objects into a new array. The input array is left in its original
        // order.
        for (int i = 0; i < questionsListArray.length(); i++) {
            sortedJsonArray.put(jsonArrayToSort.get(i));
        }
        return sortedJsonArray;
    }

    private JSONArray sortAssessmentQuestionsBySequence(final JSONArray questionsListArray) throws JSONException {
        JSONArray sortedJsonArray = new JSONArray();

        List<JSONObject> jsonArrayToSort = new ArrayList<JSONObject>();

        for (int i = 0; i < questionsListArray.length(); i++) {
            jsonArrayToSort.add(questionsListArray.getJSONObject(i));
        }

        // Sorts ascending by sequence using a stable sort. Example: sequences 3, missing, 1 come
        // out as 1, 3, missing.
        Collections.sort(jsonArrayToSort, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject jsonObjectA, JSONObject jsonObjectB) {
                int valA;
                int valB;

                try {
                    // Questions of equal sequence keep their order; one without a sequence
                    // comes after those with one.
                    valA = jsonObjectA.optInt("sequence", Integer.MAX_VALUE);
                    valB = jsonObjectB.optInt("sequence", Integer.MAX_VALUE);
                    return Integer.compare(valA, valB);
                } catch (Exception e) {
                    //do nothing
                }
                return 0;
            }
        });
        for (int i = 0; i < questionsListArray.length(); i++) {
            sortedJsonArray.put(jsonArrayToSort.get(i));
        }
        return sortedJsonArray;
    }

    // Adds the question for the default language, or fills the other languages' data into the already added questions
    private void addQuestionToQuestionList(JSONObject questionObject)
            throws Resources.NotFoundException, JSONException {
        // One pass per language entry in insertion order. The "def" pass creates entities; every
        // other pass writes that language into entities already created.
        for (Map.Entry<String, String> entry : mKeyEncodingMap.entrySet()) {
            String key = entry.getKey();
            String encodingType = entry.getValue();
            if (key.equals("def")) {

                //if question is grouped
                if (questionObject.has("questiongroup") && questionObject
                        .getString("questiongroup").equals("true")) {
                    JSONArray questionsArray;
                    HashMap<String, String> groupInstructionStringHashMap;
                    HashMap<String, String> groupTextStringHashMap;
                    String grouptext = "";
                    groupTextStringHashMap = new HashMap<>();
                    groupInstructionStringHashMap = new HashMap<String, String>();

                    if (questionObject.has("grouptext")) {
                        // An array of group texts becomes one string, with each item wrapped in
                        // paragraph tags. A single string is used as is.
                        if (questionObject.get("grouptext") instanceof JSONArray) {
                            JSONArray arrayGroupText = questionObject
                                    .getJSONArray("grouptext");

                            for (byte q = 0; q < arrayGroupText.length(); q++) {
                                grouptext += "<P>"
                                        + arrayGroupText.getString(q) + "</p>";
                            }
                        } else {
                            grouptext = questionObject.getString("grouptext");
                        }
                    }
                    groupTextStringHashMap.put(key, grouptext);
                    groupInstructionStringHashMap.put(key,
                            questionObject.getString("groupinstruction"));
                    String groupId = questionObject.getString("id");

                    questionsArray = questionObject.getJSONArray("question");
                    //question array inside group
                    for (int i = 0; i < questionsArray.length(); i++) {
                        HashMap<String, String> encodingMap,
                                questionStringHashMap,
                                solutionStringHashMap;
                        encodingMap = new HashMap<String, String>();
                        questionStringHashMap = new HashMap<String, String>();
                        solutionStringHashMap = new HashMap<String, String>();
                        JSONObject question = questionsArray.getJSONObject(i);
                        QuestionEntity questionEntity = new QuestionEntity();
                        ArrayList<OptionsEntity> optionsList = new ArrayList<OptionsEntity>();

                        questionEntity.setMultiLangual(false);
                        questionEntity
                                .setGroupInstruction(groupInstructionStringHashMap);
                        questionEntity.setGroupQuestion(true);
                        questionEntity.setGroupText(groupTextStringHashMap);
                        questionEntity.setGroupId(groupId);

                        encodingMap.put(key, encodingType);
                        questionEntity.setEncoding(encodingMap);

                        // Inner questions may omit an objective and then get "".
                        questionEntity.setObjective(question.optString("galridex:objective", ""));

                        questionEntity.setQuestionType(question
                                .getString("type"));

                        questionEntity.setMark(question.getString("mark"));

                        questionEntity.setPenalty(question
                                .optString("penalty", "0"));

                        questionEntity.setPartialMark(question
                                .optString("partialMark", "0"));

                        // if question is match then fill the match options
                        if (question.getString("type").equals("match")) {
                            ArrayList<String> matchOptionsList = new ArrayList<String>();
                            JSONArray matchPreviewArray = question
                                    .getJSONObject("matchOptions").getJSONArray(
                                            "option");
                            for (byte j = 0; j < matchPreviewArray.length(); j++) {
                                matchOptionsList.add(matchPreviewArray
                                        .getString(j));
                            }
                            questionEntity.setMatchOptions(matchOptionsList);
                        }

                        // Set the question text
                        if (!question.getString("text").equals("{}")) {
                            questionStringHashMap.put(key,
                                    question.getString("text"));
                        } else {
                            questionStringHashMap.put(key, "");
                        }

                        questionEntity
                                .setQuestionText(questionStringHashMap);

                        questionEntity.setQuestionId(question.getString("id"));

                        if (answeresJsonObject != null) {
                            // Set the correct Options
                            JSONObject answerJsonObject = answeresJsonObject.getJSONObject(question.getString("id"));
                            // Correct options are always stored as a JSON array string. A single
                            // "o2" becomes ["o2"], which the solution pass parses back.
                            if (answerJsonObject
                                    .getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                                questionEntity.setCorrectOption(answerJsonObject
                                        .getJSONObject("correctOptions")
                                        .getJSONArray("option").toString());
                            } else {
                                String optionId = answerJsonObject.getJSONObject("correctOptions").getString("option");
                                questionEntity.setCorrectOption(new JSONArray()
                                        .put(optionId).toString());
                            }
                            solutionStringHashMap.put(key, answerJsonObject
                                    .getJSONObject("solution").getString("text"));
                            questionEntity
                                    .setSolutionText(solutionStringHashMap);
                        }
                        if (i == 0) {
                            questionEntity.setFirstQuestionOfGroup(true);
                        } else {
                            questionEntity.setFirstQuestionOfGroup(false);
                        }

                        // if question type is not numerical then fill options
                        // array list
                        if (!question.getString("type").equals("numerical")) {
                            JSONArray optionArray = new JSONArray();
                            if (question.getJSONObject("options").get("option") instanceof JSONArray) {
                                optionArray = question
                                        .getJSONObject("options").getJSONArray(
                                                "option");
                            } else {
                                optionArray.put(question.getJSONObject("options").getString("option"));
                            }
                            for (int j = 0; j < optionArray.length(); j++) {
                                JSONObject optionJsonObject = optionArray
                                        .getJSONObject(j);
                                OptionsEntity optionsEntity = new OptionsEntity();
                                HashMap<String, String> optionsStringHashMap = new HashMap<String, String>();
                                optionsStringHashMap.put(key,
                                        optionJsonObject.getString("content").trim());
                                optionsEntity.setContent(optionsStringHashMap);

                                // Initially set the color to dark grey
                                optionsEntity.setColor(context.getResources()
                                        .getColor(R.color.dark_grey));
                                optionsEntity.setOptionId(optionJsonObject
                                        .getString("id").trim());
                                optionsList.add(optionsEntity);
                            }
                            questionEntity.setOptions(optionsList);
                        }

                        questionsList.add(questionEntity);
                    }
                } else {
                    //if question is not grouped

                    HashMap<String, String> encodingMap,
                            questionStringHashMap,
                            solutionStringHashMap;
                    encodingMap = new HashMap<String, String>();
                    questionStringHashMap = new HashMap<String, String>();
                    solutionStringHashMap = new HashMap<String, String>();

                    QuestionEntity questionEntity = new QuestionEntity();
                    ArrayList<OptionsEntity> optionsList = new ArrayList<OptionsEntity>();

                    // An ungrouped question carries no group instruction, text or id.
                    questionEntity.setMultiLangual(false);
                    questionEntity.setGroupInstruction(null);
                    questionEntity.setGroupQuestion(false);
                    questionEntity.setGroupText(null);
                    questionEntity.setGroupId("");
                    encodingMap.put(key, encodingType);
                    questionEntity.setEncoding(encodingMap);
                    questionEntity.setQuestionType(questionObject
                            .getString("type"));
                    questionEntity.setMark(questionObject.getString("mark"));
                    questionEntity.setPenalty(questionObject.optString("penalty", "0"));
                    questionEntity.setPartialMark(questionObject.optString("partialMark", "0"));
                    // Unlike inner questions of a group, which default to "", an ungrouped
                    // question must carry galridex:objective or getString throws.
                    questionEntity.setObjective(questionObject.getString("galridex:objective"));

                    // if question is match then fill the match options
                    if (questionObject.getString("type").equals("match")) {
                        ArrayList<String> matchOptionsList = new ArrayList<String>();
                        JSONArray matchPreviewArray = questionObject
                                .getJSONObject("matchOptions").getJSONArray(
                                        "option");
                        for (byte j = 0; j < matchPreviewArray.length(); j++) {
                            matchOptionsList.add(matchPreviewArray
                                    .getString(j));
                        }
                        questionEntity.setMatchOptions(matchOptionsList);
                    }
                    // Set the question text
                    if (!questionObject.getString("text").equals("{}")) {
                        questionStringHashMap.put(key,
                                questionObject.getString("text"));
                    } else {
                        questionStringHashMap.put(key, "");
                    }
                    questionEntity
                            .setQuestionText(questionStringHashMap);
                    questionEntity.setQuestionId(questionObject.getString("id"));
                    if (answeresJsonObject != null) {
                        // Set the correct Options
                        JSONObject answerJsonObject = answeresJsonObject.getJSONObject(questionObject.getString("id"));
                        if (answerJsonObject
                                .getJSONObject("correctOptions").get("option") instanceof JSONArray) {
                            questionEntity.setCorrectOption(answerJsonObject
                                    .getJSONObject("correctOptions")
                                    .getJSONArray("option").toString());
                        } else {
                            String optionId = answerJsonObject.getJSONObject("correctOptions").getString("option");
                            questionEntity.setCorrectOption(new JSONArray()
                                    .put(optionId).toString());
                        }
                        solutionStringHashMap.put(key, answerJsonObject
                                .getJSONObject("solution").getString("text"));
                        questionEntity
                                .setSolutionText(solutionStringHashMap);
                    }
                    // if question type is not numerical then fill options
                    // array list
                    if (!questionObject.getString("type").equals("numerical")) {
                        JSONArray optionArray = new JSONArray();
                        // A lone option comes as a single value, so it is wrapped into an array to
                        // share the loop below.
                        if (questionObject.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionArray = questionObject
                                    .getJSONObject("options").getJSONArray(
                                            "option");
                        } else {
                            optionArray.put(questionObject.getJSONObject("options").getString("option"));
                        }
                        for (int j = 0; j < optionArray.length(); j++) {
                            JSONObject optionJsonObject = optionArray
                                    .getJSONObject(j);
                            OptionsEntity optionsEntity = new OptionsEntity();
                            HashMap<String, String> optionsStringHashMap = new HashMap<String, String>();
                            optionsStringHashMap.put(key,
                                    optionJsonObject.getString("content").trim());
                            optionsEntity.setContent(optionsStringHashMap);
                            // Initially set the color to dark grey
                            optionsEntity.setColor(context.getResources()
                                    .getColor(R.color.dark_grey));
                            optionsEntity.setOptionId(optionJsonObject
                                    .getString("id").trim());
                            optionsList.add(optionsEntity);
                        }
                        questionEntity.setOptions(optionsList);
                    }
                    questionsList.add(questionEntity);
                }

            } else {
                // Every non-default language key in the map must be present in this question's
                // langData, or parsing stops.
                JSONObject langData = questionObject.getJSONObject("langData")
                        .getJSONObject(key);

                //if other language question is part of group
                if (questionObject.has("questiongroup") && questionObject
                        .getString("questiongroup").equals("true")) {
                    int questionGroupId = 0;
                    JSONArray questionsArray;
                    String groupText = "", groupinstruction = "";

                    // The default pass has just appended this group's inner questions. Example: 7
                    // entities and a group of 3 start at index 4 and step through 4, 5 and 6.
                    questionsArray = questionObject.getJSONArray("question");

                    // index of the group's first question in questionsList
                    if (questionsList.size() > 0)
                        questionGroupId = questionsList.size()
                                - questionsArray.length();
                    groupinstruction = langData.getString("groupinstruction");
                    // Language group text is built as in the default pass, one paragraph per array
                    // item.
                    if (langData.has("grouptext")) {
                        if (langData.get("grouptext") instanceof JSONArray) {
                            JSONArray arrayGroupText = langData
                                    .getJSONArray("grouptext");

                            for (byte q = 0; q < arrayGroupText.length(); q++) {
                                groupText += "<p>"
                                        + arrayGroupText.getString(q) + "</p>";
                            }
                        } else {
                            groupText = langData.getString("grouptext");
                        }
                    }
                    for (int i = 0; i < questionsArray.length(); i++) {
                        JSONObject questionObject1 = questionsArray
                                .getJSONObject(i);

                        // The group instruction and text are written under this key on each inner
                        // entity in turn.
                        questionsList.get(questionGroupId).setMultiLangual(true);
                        questionsList.get(questionGroupId).getEncoding().put(key, encodingType);
                        questionsList.get(questionGroupId).getGroupInstruction()
                                .put(key, groupinstruction);
                        questionsList.get(questionGroupId).getGroupText()
                                .put(key, groupText);
                        // Each inner question's solution in this language is read from its
                        // answer's langData, found by the entity's trimmed question id.
                        if (answeresJsonObject != null) {
                            String questionId = questionsList.get(questionGroupId).getQuestionId().trim();
                            String solutionStr = answeresJsonObject.getJSONObject(questionId)
                                    .getJSONObject("langData").getJSONObject(key)
                                    .getJSONObject("solution").getString("text");
                            questionsList.get(questionGroupId).getSolutionText()
                                    .put(key, solutionStr);
                        }

                        if (!questionObject1.getJSONObject("langData")
                                .getJSONObject(key).getString("text").equals("{}"))
                            questionsList.get(questionGroupId).getQuestionText().put(key,
                                    questionObject1.getJSONObject("langData")
                                            .getJSONObject(key).getString("text"));
                        else
                            questionsList.get(questionGroupId).getQuestionText()
                                    .put(key, "");

                        // if question type is not numerical then fill options
                        // array list
                        if (!questionsList.get(questionGroupId).getQuestionType()
                                .equals("numerical")) {
                            JSONArray optionArray = new JSONArray();
                            if (questionObject1.getJSONObject("langData").getJSONObject(key)
                                    .getJSONObject("options").get("option") instanceof JSONArray) {
                                optionArray = questionObject1.getJSONObject("langData")
                                        .getJSONObject(key).getJSONObject("options")
                                        .getJSONArray("option");
                            } else {
                                optionArray.put(questionObject1.getJSONObject("langData")
                                        .getJSONObject(key).getJSONObject("options").getString("option"));
                            }
                            // Language options are matched to existing options by position, so
                            // each language must list its options in the same order as the
                            // default.
                            for (byte j = 0; j < optionArray.length(); j++) {
                                JSONObject optionJsonObject = optionArray.getJSONObject(j);
                                questionsList.get(questionGroupId).getOptions()
                                        .get(j)
                                        .getContent()
                                        .put(key, optionJsonObject.getString("content").trim());
                            }
                        }
                        questionGroupId++;
                    }
                } else {
                    // Fills the entity the default pass appended last. If questionsList is empty,
                    // index 0 does not exist and get throws.
                    int questionGroupId = 0;
                    // the last added question
                    if (questionsList.size() > 0)
                        questionGroupId = questionsList.size() - 1;

                    questionsList.get(questionGroupId).setMultiLangual(true);
                    if (!langData.getString("text").equals("{}")) {
                        questionsList.get(questionGroupId).getQuestionText()
                                .put(key, langData.getString("text"));
                    } else {
                        questionsList.get(questionGroupId).getQuestionText()
                                .put(key, "");
                    }
                    questionsList.get(questionGroupId).getEncoding()
                            .put(key, encodingType);
                    // The solution in this language is read from the answer's langData, found by
                    // the entity's question id.
                    if (answeresJsonObject != null) {
                        questionsList.get(questionGroupId)
                                .getSolutionText()
                                .put(key,
                                        answeresJsonObject
                                                .getJSONObject(
                                                        questionsList
                                                                .get(questionGroupId)
                                                                .getQuestionId())
                                                .getJSONObject("langData")
                                                .getJSONObject(key)
                                                .getJSONObject("solution")
                                                .getString("text"));
                    }
                    // if question type is not numerical then fill options
                    // array list
                    if (!questionsList.get(questionGroupId).getQuestionType()
                            .equals("numerical")) {
                        JSONArray optionArray = new JSONArray();
                        // Lone options are wrapped into an array, then written by position into
                        // the existing option contents.
                        if (langData.getJSONObject("options").get("option") instanceof JSONArray) {
                            optionArray = langData
                                    .getJSONObject("options").getJSONArray(
                                            "option");
                        } else {
                            optionArray.put(langData.getJSONObject("options").getString("option"));
                        }
                        for (int j = 0; j < optionArray.length(); j++) {
                            JSONObject optionJsonObject = optionArray
                                    .getJSONObject(j);
                            questionsList.get(questionGroupId).getOptions()
                                    .get(j)
                                    .getContent()
                                    .put(key, optionJsonObject.getString("content").trim());
                        }
                    }
                }
            }
        }
    }
}
