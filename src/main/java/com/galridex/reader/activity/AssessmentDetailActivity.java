package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assessments of a subject (extra SUBJECT; all when absent) as a grid with take/retake and
 * report buttons (GET v1/assessments?subject=).
 */
public class AssessmentDetailActivity extends AppCompatActivity {

    private final ArrayList<AssessmentEntity> assessments = new ArrayList<>();
    private AssessmentGridViewAdapter2 adapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        String subject = getIntent().getStringExtra("SUBJECT");
        setTitle(subject == null ? getString(R.string.take_test) : subject);
        progress = findViewById(R.id.leaderboard_progress);
        RecyclerView list = findViewById(R.id.leaderboard_list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new AssessmentGridViewAdapter2(this, assessments);
        list.setAdapter(adapter);
        new ListTask(subject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Loads the test and opens it in the player (or its solutions). */
    public void openAssessment(AssessmentEntity assessment, boolean solutionMode, String keyType) {
        new LoadAssessmentTask(this, assessment.getTitle(), assessment.getAssessmentId(), solutionMode, keyType)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ListTask extends AsyncTask<Void, Void, ServiceResponse> {
        private final String subject;

        ListTask(String subject) {
            this.subject = subject;
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            if (subject != null) {
                params.put("subject", subject);
            }
            try {
                return ApiClient.doGetRequest("v1/assessments", params, true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            progress.setVisibility(View.GONE);
            try {
                if (response != null && response.getStatusCode() == 200) {
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AssessmentEntity entity = new AssessmentEntity();
                        entity.setAssessmentId(item.getString("_id"));
                        entity.setTitle(item.optString("title"));
                        entity.setSubject(item.optString("subject"));
                        entity.setType(item.optString("type"));
                        entity.setTotalTime(item.optString("totalTime"));
                        entity.setTotalQuestionCount(item.optString("totalQuestions"));
                        entity.setIsAttempted(String.valueOf(item.optBoolean("attempted")));
                        assessments.add(entity);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.updateEntries(assessments);
        }
    }
}
