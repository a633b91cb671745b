/*
 * Drives one attempt from the AssessmentDataManager singleton, which supplies the question count,
 * timing, mode and ids and returns the user's answers. The per-question statuses and the answered,
 * skipped and unattempted counts live in static fields, reset in onCreate before the pager adapter
 * and the panel fragment are created, so other classes can reach the same values. The question
 * pages call back into the activity through the dataProviderInterface methods at the end of the
 * file. The submit button runs a minimum-time check and a confirmation before calling submit,
 * while the timer's onFinish calls submit directly. SubmitTask then posts the answers and hands
 * the server's verdict to openReport.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentLeftGridAdapter;
import com.galridex.reader.adapters.AssessmentQuestionsViewPagerAdapter;
import com.galridex.reader.entities.ReviseQuestionsEntity;
import com.galridex.reader.fragments.AssessmentInstructionsDialogFragment;
import com.galridex.reader.fragments.AssessmentLeftFragment2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AssessmentDataManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plays the assessment that LoadAssessmentTask put in AssessmentDataManager: one question a page,
 * a question panel with the answered/skipped/not visited status of each, and a countdown that
 * starts when the instructions are closed and submits the test when it runs out. Submit sends
 * the answers to the server, which scores them, and opens the report. In solution mode the same
 * pages show the marked answers and explanations, with no timer and no submit.
 * Leaving an unfinished standalone test saves it on the server, to be resumed next time.
 */
public class AssessmentPlayerActivity2 extends AppCompatActivity
        implements AssessmentQuestionsViewPagerAdapter.dataProviderInterface, AssessmentLeftGridAdapter.ItemClickListener {

    /**
     * onCreate resets these for each attempt, with unattempted starting at the question count;
     * markSkippedIfUnanswered moves one at a time from unattempted to skipped, leaving their sum
     * unchanged.
     */
    public static int answeredQuestionsCount;
    public static int unattemptedQuestionsCount;
    public static int skippedQuestionsCount;
    /**
     * Created in onCreate but not started there. It is null in solution mode and for an untimed
     * test, and every use in this file checks for that.
     */
    public static CountDownTimer countDownTimer;

    private AssessmentDataManager mDataManager;
    private ViewPager mPager;
    private TextView mTimerView;
    private View mLeftContainer;
    private AssessmentLeftFragment2 mLeftFragment;
    /**
     * Taken from elapsedRealtime, which counts from boot and does not move when the wall clock is
     * changed.
     */
    private long mOpenedAt;
    /**
     * Set when a submit starts and cleared only when it fails, so the timer and the button cannot
     * send two submits, and Back saves no progress while one is under way.
     */
    private boolean mSubmitting;
    /**
     * Milliseconds left, as last shown; a failed submit restarts the countdown from this value.
     */
    private long mTimeLeft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_player2);
        mDataManager = AssessmentDataManager.getInstance();
        int total = mDataManager.getTotalQuestionCount();
        // Zero questions means nothing was loaded, so the screen closes before any view or timer
        // is set up.
        if (total == 0) {
            Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mOpenedAt = SystemClock.elapsedRealtime();
        answeredQuestionsCount = 0;
        skippedQuestionsCount = 0;
        unattemptedQuestionsCount = total;
        // One entry per question, indexed by page position; a new list replaces whatever an
        // earlier attempt left in the static field.
        AssessmentLeftFragment2.REVISE_QUESTIONS_LIST = new java.util.ArrayList<>();
        for (int i = 0; i < total; i++) {
            AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.add(new ReviseQuestionsEntity("not_visited"));
        }

        ((TextView) findViewById(R.id.assessment_player_title)).setText(mDataManager.getAssessmentTitle());
        mTimerView = findViewById(R.id.assessment_player_timer);
        mLeftContainer = findViewById(R.id.assessment_player_left_container);
        mPager = findViewById(R.id.assessment_player_pager);
        mPager.setAdapter(new AssessmentQuestionsViewPagerAdapter(getSupportFragmentManager(), this, this));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // The page being left, kept here because onPageSelected reports only the new one.
            // Going from page 2 to page 5 through the panel marks question 2 skipped if it is
            // still not visited, and leaves questions 3 and 4 as they were.
            private int current = 0;

            @Override
            public void onPageSelected(int position) {
                markSkippedIfUnanswered(current);
                current = position;
            }
        });

        mLeftFragment = new AssessmentLeftFragment2();
        // commitNow adds the panel at once, so it is in place before a click on the status button
        // can call refresh on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.assessment_player_left_container, mLeftFragment).commitNow();
        findViewById(R.id.assessment_player_status_button).setOnClickListener(v -> toggleQuestionPanel());
        findViewById(R.id.assessment_player_previous).setOnClickListener(v -> mPager.setCurrentItem(mPager.getCurrentItem() - 1));
        findViewById(R.id.assessment_player_next).setOnClickListener(v -> mPager.setCurrentItem(mPager.getCurrentItem() + 1));
        Button submitButton = findViewById(R.id.assessment_player_submit);

        // Solution mode stops here, with no submit button, no timer and no instructions dialog.
        // The static timer is cleared so that a timer from an earlier attempt is not touched from
        // this screen.
        if (mDataManager.isSolutionMode()) {
            submitButton.setVisibility(View.GONE);
            mTimerView.setVisibility(View.GONE);
            countDownTimer = null;
            return;
        }
        submitButton.setOnClickListener(v -> onSubmitClicked());
        long time = mDataManager.getAssessmentTime();
        // A limit of zero or less means an untimed test. onFinish submits without the minimum-time
        // check and the confirmation that the button goes through.
        countDownTimer = time <= 0 ? null : new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTime(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                showTime(0);
                submit();
            }
        };
        if (countDownTimer != null) {
            // Shows the full limit before the countdown starts: 1800000 ms shows as 30:00.
            showTime(time);
        }
        AssessmentInstructionsDialogFragment instructions = new AssessmentInstructionsDialogFragment();
        Bundle args = new Bundle();
        args.putString("ASSESSMENT_INSTRUCTION", mDataManager.getAssessmentInstruction());
        args.putBoolean("is_timer", countDownTimer != null);
        instructions.setArguments(args);
        instructions.setCancelable(false);
        instructions.show(getSupportFragmentManager(), "instructions");
    }

    private void showTime(long millis) {
        mTimeLeft = millis;
        // The remainder of a second is dropped and minutes are not capped at 59: 125900 ms shows
        // 02:05, and 6000000 ms shows 100:00.
        long seconds = millis / 1000;
        mTimerView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    /** A question left without an answer counts as skipped once the user has moved past it. */
    private void markSkippedIfUnanswered(int index) {
        if (index < 0 || index >= AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.size()) {
            return;
        }
        ReviseQuestionsEntity entry = AssessmentLeftFragment2.REVISE_QUESTIONS_LIST.get(index);
        // Only a not visited entry changes, so a page left a second time, or a status set
        // elsewhere, stays as it is.
        if (entry.getQuestionStatus().equals("not_visited")) {
            entry.setQuestionStatus("skipped");
            unattemptedQuestionsCount--;
            skippedQuestionsCount++;
        }
    }

    private void toggleQuestionPanel() {
        // Refreshes the panel just before it shows, so it includes statuses that changed while it
        // was hidden.
        boolean show = mLeftContainer.getVisibility() != View.VISIBLE;
        if (show) {
            mLeftFragment.refresh();
        }
        mLeftContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(int position) {
        mPager.setCurrentItem(position);
        mLeftContainer.setVisibility(View.GONE);
    }

    /** Milliseconds spent on this attempt, a resumed attempt's earlier time included. */
    private long timeSpent() {
        // Example: 120000 ms from an earlier session plus 600000 ms since onCreate gives 720000
        // ms.
        return mDataManager.getPreviousAttemptTime() + SystemClock.elapsedRealtime() - mOpenedAt;
    }

    private void onSubmitClicked() {
        int minimumMinutes = mDataManager.getMinimumSubmitTime();
        // The long literal keeps minutes times 60000 in long arithmetic. With a minimum of 5, any
        // time under 300000 ms shows the message and stops.
        if (timeSpent() < minimumMinutes * 60_000L) {
            Toast.makeText(this, getString(R.string.minimum_submit_time_msg, minimumMinutes), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.submit_test_confirm, answeredQuestionsCount, skippedQuestionsCount, unattemptedQuestionsCount))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.submit_test), (dialog, which) -> submit())
                .show();
    }

    /** Sends the answers; the server scores them. Runs once, from the button or the timer. */
    private void submit() {
        // The flag is checked and set before anything else, so a second call from the timer or the
        // dialog returns at once.
        if (mSubmitting) {
            return;
        }
        mSubmitting = true;
        // Stopping the countdown keeps onFinish from submitting again while the request runs;
        // mTimeLeft keeps the time that was left.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        new SubmitTask(answersParams()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Map<String, String> answersParams() {
        Map<String, String> params = new HashMap<>();
        JSONObject answers = mDataManager.getUserAnswers();
        // With no answers yet, an empty JSON object is sent; totalTime below is in milliseconds.
        params.put("selectedOptions", answers == null ? "{}" : answers.toString());
        params.put("totalTime", String.valueOf(timeSpent()));
        if (mDataManager.isCourseQuiz()) {
            params.put("courseId", mDataManager.getCourseId());
        }
        return params;
    }

    private class SubmitTask extends AsyncTask<Void, Void, ServiceResponse> {
        private final Map<String, String> params;

        SubmitTask(Map<String, String> params) {
            this.params = params;
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            try {
                return ApiClient.doPostRequest("v1/assessments/" + mDataManager.getAssessmentId() + "/submit", params);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            // When the activity is already closing, nothing is shown and the countdown is not
            // restarted.
            if (isFinishing()) {
                return;
            }
            if (response == null || response.getStatusCode() != 200) {
                // Clearing the flag lets the user submit again and lets Back save progress.
                mSubmitting = false;
                // If the timer ran out, showTime(0) had set mTimeLeft to 0, so no countdown
                // restarts and only the button can submit.
                if (countDownTimer != null && mTimeLeft > 0) {
                    // The countdown stopped for the submit goes on from the time that was left.
                    final CountDownTimer stopped = countDownTimer;
                    // The new timer forwards to the stopped timer's onTick and onFinish, so the
                    // display and the automatic submit work as before. It replaces the static
                    // field so that later cancels reach it.
                    countDownTimer = new CountDownTimer(mTimeLeft, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            stopped.onTick(millisUntilFinished);
                        }

                        @Override
                        public void onFinish() {
                            stopped.onFinish();
                        }
                    }.start();
                }
                String message = response == null ? getString(R.string.error_message) : response.getResponse();
                Utility.alertdialog(AssessmentPlayerActivity2.this, "", message);
                return;
            }
            boolean reportReady = true;
            try {
                // A value of false sends openReport to the message dialog instead of a report. A
                // missing key, or a body that is not JSON, keeps true.
                reportReady = new JSONObject(response.getResponse()).optBoolean("instantReport", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            openReport(reportReady);
        }
    }

    private void openReport(boolean reportReady) {
        // A course quiz always opens the course report, whatever instantReport said.
        if (mDataManager.isCourseQuiz()) {
            Intent intent = new Intent(this, CourseAssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", mDataManager.getAssessmentId());
            intent.putExtra("ASSESSMENT_TITLE", mDataManager.getAssessmentTitle());
            intent.putExtra("ASSESSMENT_TYPE", mDataManager.getAssessmentType());
            intent.putExtra("IS_COURSE_DOWNLOADED", mDataManager.isCourseDownloaded());
            intent.putExtra("IS_CONTROLLED_FLOW", mDataManager.isControlledFlow());
            intent.putExtra("COURSE_ID", mDataManager.getCourseId());
            intent.putExtra("COURSE_TYPE", mDataManager.getCourseType());
            intent.putExtra("INDEX", mDataManager.getCourseTocItemIndex());
            intent.putExtra("IS_LIVE_TEST", mDataManager.getAssessmentType().equalsIgnoreCase("live"));
            startActivity(intent);
            finish();
        } else if (reportReady) {
            Intent intent = new Intent(this, AssessmentAnalyticsActivity.class);
            intent.putExtra("ASSESSMENT_id", mDataManager.getAssessmentId());
            intent.putExtra("ASSESSMENT_TITLE", mDataManager.getAssessmentTitle());
            intent.putExtra("ASSESSMENT_TYPE", mDataManager.getAssessmentType());
            intent.putExtra("INSTANT_REPORT", mDataManager.isInstantReport());
            intent.putExtra("POST_SUBMIT_MESSAGE", mDataManager.getPostSubmitMessage());
            startActivity(intent);
            finish();
        } else {
            // An empty post-submit message falls back to the standard text; OK closes the screen.
            String message = mDataManager.getPostSubmitMessage().isEmpty()
                    ? getString(R.string.test_result_not_declared_msg) : mDataManager.getPostSubmitMessage();
            new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> finish()).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Progress is saved only when the test is in play mode, is not a course quiz and has no
        // submit under way. The post is fire-and-forget on the thread pool and its result is
        // ignored; the parameters and path are taken before the activity closes.
        if (!mDataManager.isSolutionMode() && !mDataManager.isCourseQuiz() && !mSubmitting) {
            final Map<String, String> params = answersParams();
            final String path = "v1/assessments/" + mDataManager.getAssessmentId() + "/progress";
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    ApiClient.doPostRequest(path, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    // ---- what the question pages ask of their host ----

    @Override
    public String getCourseId() {
        return mDataManager.getCourseId();
    }

    @Override
    public String getAssessmentId() {
        return mDataManager.getAssessmentId();
    }

    @Override
    public String getLanguageKey() {
        return "def";
    }

    @Override
    public boolean isSolutionMode() {
        return mDataManager.isSolutionMode();
    }

    @Override
    public boolean isOfflineCourse() {
        // Only a course quiz can be offline: its course must be downloaded or have the type
        // sdcard, in any letter case.
        return mDataManager.isCourseQuiz() && (mDataManager.isCourseDownloaded() || "sdcard".equalsIgnoreCase(mDataManager.getCourseType()));
    }

    @Override
    public String getOfflineCoursePath() {
        return SessionUtility.getInstance(this).getDownloadedBooksBasePath(mDataManager.getCourseType())
                + File.separator + ApplicationLevel.getInstance().getUserId_2() + File.separator + mDataManager.getCourseId();
    }

    /** A page's image or asset from the downloaded course: the part after "/assessments/{id}/" under the course folder. */
    @Override
    public WebResourceResponse loadResourceByUrl(String url) {
        // With id 42, …/assessments/42/img/a.png maps to img/a.png under the course folder. A URL
        // without the marker is used whole as the relative path, and a file that cannot be opened
        // gives null.
        String marker = "/assessments/" + mDataManager.getAssessmentId() + "/";
        int at = url.indexOf(marker);
        File file = new File(getOfflineCoursePath(), at < 0 ? url : url.substring(at + marker.length()));
        try {
            return new WebResourceResponse(Utility.getMimeType(url), "UTF-8", new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }
}
