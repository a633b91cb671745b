/*
 * Lists a subject's assessments in a two-column grid and the chapters they cover in a list.
 * onCreate builds both adapters over empty lists and starts ListTask. ListTask fetches the
 * assessments, appends them to the grid's list and collects each one's chapter array, then
 * refreshes both adapters on the main thread. chapters() merges those arrays into one chapter
 * list. openAssessment starts LoadAssessmentTask for a chosen test.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssessmentChapterListAdapter;
import com.galridex.reader.adapters.AssessmentGridViewAdapter2;
import com.galridex.reader.entities.AssessmentChaptersEntity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.AssessmentGoalsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The assessments of a subject (extra SUBJECT; all when absent) as a grid with take/retake and
 * report buttons (GET v1/assessments?subject=), under the chapters they cover with their goals.
 */
public class AssessmentDetailActivity extends AppCompatActivity {

    /**
     * The grid adapter is built over this same list, and ListTask appends to it before calling
     * updateEntries.
     */
    private final ArrayList<AssessmentEntity> assessments = new ArrayList<>();
    private AssessmentGridViewAdapter2 adapter;
    private AssessmentChapterListAdapter chapterAdapter;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_detail);
        String subject = getIntent().getStringExtra("SUBJECT");
        // With no SUBJECT extra, the title falls back to the take-test string and ListTask sends
        // no subject filter.
        setTitle(subject == null ? getString(R.string.take_test) : subject);
        progress = findViewById(R.id.assessment_progress);
        chapterAdapter = new AssessmentChapterListAdapter(this, new ArrayList<AssessmentChaptersEntity>());
        ((ListView) findViewById(R.id.assessment_chapters_list)).setAdapter(chapterAdapter);
        RecyclerView list = findViewById(R.id.assessment_grid);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new AssessmentGridViewAdapter2(this, assessments);
        list.setAdapter(adapter);
        new ListTask(subject).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Loads the test and opens it in the player (or its solutions). */
    public void openAssessment(AssessmentEntity assessment, boolean solutionMode, String keyType) {
        // Runs on the thread pool rather than AsyncTask's serial executor, so it need not wait for
        // the list task.
        new LoadAssessmentTask(this, assessment.getTitle(), assessment.getAssessmentId(), solutionMode, keyType)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The chapters of tests' chapter lists ([{name, objectives}], null for none), each once with its goals once. */
    public static ArrayList<AssessmentChaptersEntity> chapters(List<JSONArray> chapterLists) {
        // Keyed by chapter name in first-seen order, each key holding its goals in first-seen
        // order without repeats.
        LinkedHashMap<String, LinkedHashSet<String>> chapters = new LinkedHashMap<>();
        for (JSONArray list : chapterLists) {
            // A null chapter list is skipped by the loop condition, as is a null objectives array
            // below.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject chapter = list.optJSONObject(i);
                // A name seen again in a later test reuses its set, so goals merge across tests.
                // For example, A[g1,g2] followed by A[g2,g3] and B[] gives A[g1,g2,g3] and B with
                // no goals.
                LinkedHashSet<String> goals = chapters.computeIfAbsent(chapter.optString("name"), name -> new LinkedHashSet<>());
                JSONArray objectives = chapter.optJSONArray("objectives");
                for (int g = 0; objectives != null && g < objectives.length(); g++) {
                    goals.add(objectives.optString(g));
                }
            }
        }
        ArrayList<AssessmentChaptersEntity> result = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> chapter : chapters.entrySet()) {
            ArrayList<AssessmentGoalsEntity> goals = new ArrayList<>();
            for (String title : chapter.getValue()) {
                AssessmentGoalsEntity goal = new AssessmentGoalsEntity();
                goal.setGoalTitle(title);
                goals.add(goal);
            }
            // Goals carry only a title here.
            result.add(new AssessmentChaptersEntity(chapter.getKey(), goals));
        }
        return result;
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
                // A thrown request returns null, which onPostExecute treats as a failure.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            progress.setVisibility(View.GONE);
            ArrayList<JSONArray> chapterLists = new ArrayList<>();
            boolean loaded = false;
            try {
                if (response != null && response.getStatusCode() == 200) {
                    // A missing data array throws, which skips the loop and leaves loaded false.
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        AssessmentEntity entity = new AssessmentEntity();
                        // _id is required. An item without it throws, keeping the items added
                        // before it but leaving loaded false, so the toast shows alongside a
                        // partial grid.
                        entity.setAssessmentId(item.getString("_id"));
                        entity.setTitle(item.optString("title"));
                        entity.setSubject(item.optString("subject"));
                        entity.setType(item.optString("type"));
                        entity.setTotalTime(item.optString("totalTime"));
                        entity.setTotalQuestionCount(item.optString("totalQuestions"));
                        // The attempted flag is stored as the string "true" or "false".
                        entity.setIsAttempted(String.valueOf(item.optBoolean("attempted")));
                        assessments.add(entity);
                        // Added in step with assessments, one entry per item even when the item
                        // has no chapters array.
                        chapterLists.add(item.optJSONArray("chapters"));
                    }
                    loaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!loaded) {
                Toast.makeText(AssessmentDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
            // Both adapters are refreshed even after a failure, with whatever was parsed.
            adapter.updateEntries(assessments);
            chapterAdapter.updateEntries(chapters(chapterLists));
        }
    }
}
