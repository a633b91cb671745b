/*
 * Loads an assessment's report data off the main thread and turns it into pager pages. onCreate
 * reads the extras, wires the tabs to the pager and starts ReportTask. ReportTask's onPostExecute
 * builds one report entity for each report key present in the body, live first and practice
 * second. It then sets the pager adapter, or shows a message when no entity was built.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentReportPagerAdapter;
import com.galridex.reader.entities.AssessmentReportEntity;
import com.galridex.reader.models.AssessmentAnalyticsData;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The report of a standalone assessment: fetches the user's reports (GET v1/assessments/{id}/users)
 * and shows one page each for the live and the practice report (score, time, goals, chart, rank,
 * show solution). Extras: ASSESSMENT_id, ASSESSMENT_TITLE, ASSESSMENT_TYPE, INSTANT_REPORT,
 * POST_SUBMIT_MESSAGE.
 */
public class AssessmentAnalyticsActivity extends AppCompatActivity {

    private String assessmentId;
    private String assessmentTitle;
    private boolean instantReport;
    private String postSubmitMessage;
    private ViewPager pager;
    private TextView messageView;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_report);
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        assessmentTitle = getIntent().getStringExtra("ASSESSMENT_TITLE");
        instantReport = getIntent().getBooleanExtra("INSTANT_REPORT", false);
        postSubmitMessage = getIntent().getStringExtra("POST_SUBMIT_MESSAGE");
        setTitle(assessmentTitle);
        pager = findViewById(R.id.assessment_report_pager);
        messageView = findViewById(R.id.assessment_report_message);
        progress = findViewById(R.id.assessment_report_progress);
        ((TabLayout) findViewById(R.id.assessment_report_tabs)).setupWithViewPager(pager);
        // Runs on the shared thread pool rather than AsyncTask's serial executor, so it does not
        // wait behind other tasks.
        new ReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ReportTask extends AsyncTask<Void, Void, ServiceResponse> {
        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            try {
                return ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/users", new HashMap<>(), true);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed request reaches onPostExecute as null and ends in the generic error
                // message.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            progress.setVisibility(View.GONE);
            ArrayList<AssessmentReportEntity> reports = new ArrayList<>();
            try {
                if (response != null && response.getStatusCode() == 200) {
                    JSONObject body = new JSONObject(response.getResponse());
                    // Pairs each response key with its tab label; the array order puts live before
                    // practice.
                    String[][] kinds = {{"liveReport", getString(R.string.live_report)}, {"practiceReport", getString(R.string.practice_report)}};
                    for (String[] kind : kinds) {
                        if (body.has(kind[0])) {
                            AssessmentAnalyticsData data = AssessmentAnalyticsData.fromReport(assessmentId, assessmentTitle, body.getJSONObject(kind[0]));
                            // Each page gets the whole response body as a string alongside its own
                            // parsed data.
                            reports.add(new AssessmentReportEntity(kind[1], instantReport, postSubmitMessage, data, body.toString()));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (reports.isEmpty()) {
                messageView.setVisibility(View.VISIBLE);
                // A non-200 response shows the server's own text. A null response, or a 200 whose
                // body lacks both keys or fails to parse, shows the generic error. A 200 with only
                // practiceReport still builds one page and skips this branch.
                messageView.setText(response != null && response.getStatusCode() != 200 ? response.getResponse() : getString(R.string.error_message));
                return;
            }
            pager.setAdapter(new AssessmentReportPagerAdapter(getSupportFragmentManager(), reports));
        }
    }
}
