/*
 * Builds its layout in code (a progress bar, a message line, a container and a leaderboard button)
 * and starts ReportTask at once. The task fetches the report on the thread pool. Back on the main
 * thread, it turns the JSON into an AssessmentAnalyticsData, wraps it in an AssessmentReportEntity
 * and passes it to AssessmentAnalyticsFragment in the container. On any failure, the message line
 * shows the server's text or a generic error instead of the fragment.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.fragments.AssessmentAnalyticsFragment;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The report of a course quiz: fetches the user's report of the quiz in the course
 * (GET v1/assessments/{id}/users with courseId) and shows it in AssessmentAnalyticsFragment
 * (marks, donut, goals, attempts chart, view solution), with the quiz's leaderboard below.
 * Extras: ASSESSMENT_id, ASSESSMENT_TITLE, ASSESSMENT_TYPE, IS_COURSE_DOWNLOADED,
 * IS_CONTROLLED_FLOW, COURSE_ID, COURSE_TYPE, INDEX, IS_LIVE_TEST.
 */
public class CourseAssessmentAnalyticsActivity extends AppCompatActivity {

    /**
     * The layout has no XML, so the container gets a generated id for the fragment transaction.
     * Being static, the id is made once per process and reused by every instance.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    private String assessmentId;
    private String assessmentTitle;
    private String courseId;
    private boolean liveTest;
    private ProgressBar progress;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        assessmentId = intent.getStringExtra("ASSESSMENT_id");
        assessmentTitle = intent.getStringExtra("ASSESSMENT_TITLE");
        courseId = intent.getStringExtra("COURSE_ID");
        // An IS_LIVE_TEST extra wins; when it is missing, the type extra decides, matching live in
        // any letter case.
        liveTest = intent.getBooleanExtra("IS_LIVE_TEST", "live".equalsIgnoreCase(intent.getStringExtra("ASSESSMENT_TYPE")));
        setTitle(assessmentTitle);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        progress = new ProgressBar(this);
        messageView = new TextView(this);
        messageView.setVisibility(View.GONE);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        Button leaderboard = new Button(this);
        leaderboard.setText(R.string.leaderboard);
        // The leaderboard gets the same assessment and course ids as the report.
        leaderboard.setOnClickListener(v -> startActivity(new Intent(this, LeaderBoardActivity.class)
                .putExtra("ASSESSMENT_id", assessmentId).putExtra("COURSE_ID", courseId)));
        root.addView(progress);
        root.addView(messageView);
        // A height of 0 with weight 1 gives the container all the height the other views leave.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(leaderboard);
        setContentView(root);
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Closes this screen; LoadAssessmentTask calls it when it opens the solutions from here. */
    public void finishActivity() {
        finish();
    }

    private class ReportTask extends AsyncTask<Void, Void, ServiceResponse> {
        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            // Without a course id, the request goes out with no parameters.
            if (courseId != null) {
                params.put("courseId", courseId);
            }
            try {
                return ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users", params, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            // Once the activity is closing or destroyed, the views are not updated and no fragment
            // is committed.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            progress.setVisibility(View.GONE);
            try {
                if (response != null && response.getStatusCode() == 200) {
                    JSONObject body = new JSONObject(response.getResponse());
                    // A live report is preferred when the body has one; otherwise practiceReport
                    // is read. If that key is missing too, getJSONObject throws and the catch
                    // below leads to the error message.
                    String key = body.has("liveReport") ? "liveReport" : "practiceReport";
                    String title = getString(key.equals("liveReport") ? R.string.live_report : R.string.practice_report);
                    AssessmentAnalyticsData data = AssessmentAnalyticsData.fromReport(assessmentId, assessmentTitle, body.getJSONObject(key));
                    Bundle args = new Bundle();
                    // The raw body travels with the parsed data as a string.
                    args.putSerializable("REPORT_ENTITY", new AssessmentReportEntity(title, false, "", data, body.toString()));
                    args.putString("ASSESSMENT_ID", assessmentId);
                    args.putString("ASSESSMENT_TITLE", assessmentTitle);
                    AssessmentAnalyticsFragment fragment = new AssessmentAnalyticsFragment();
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commit();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            messageView.setVisibility(View.VISIBLE);
            // A non-200 answer shows the server's text; a null response, or a 200 whose body
            // failed to parse, shows the generic error.
            messageView.setText(response != null && response.getStatusCode() != 200 ? response.getResponse() : getString(R.string.error_message));
        }
    }
}
