/*
 * Shows an assessment's leaderboard in a RecyclerView, loading it in pages of PAGE_SIZE rows on a
 * thread-pool AsyncTask. Each request starts at the current number of loaded rows, so the shared
 * rows list is both the adapter's data and the paging cursor. The static
 * LeaderboardAdapter.isLoading flag is raised before the first load and cleared after every
 * response. adapter.updateEntries is called whether or not the page loaded.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The leaderboard of an assessment, a page of 12 at a time: the adapter asks for the next page
 * when its last row shows. Extras: ASSESSMENT_id, COURSE_ID.
 */
public class LeaderBoardActivity extends AppCompatActivity {

    static final int PAGE_SIZE = 12;

    /**
     * Passed to the adapter in onCreate; PageTask appends each page to this same list.
     */
    private final ArrayList<LeaderBoardEntity> rows = new ArrayList<>();
    private LeaderboardAdapter adapter;
    private String assessmentId;
    private int skip;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        setTitle(R.string.leaderboard);
        assessmentId = getIntent().getStringExtra("ASSESSMENT_id");
        progress = findViewById(R.id.leaderboard_progress);
        RecyclerView list = findViewById(R.id.leaderboard_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LeaderboardAdapter(this, rows, getIntent().getStringExtra("COURSE_ID"));
        list.setAdapter(adapter);
        // Raised here only for the first page; loadLeaderBoardData itself does not set the flag.
        LeaderboardAdapter.isLoading = true;
        loadLeaderBoardData();
    }

    /** Where the last loaded page started; a full page there means there may be more. */
    public int getSkip() {
        return skip;
    }

    public void loadLeaderBoardData() {
        progress.setVisibility(View.VISIBLE);
        // The offset is the row count: after two full pages rows holds 24, so the request asks for
        // skip 24 and limit 12.
        new PageTask(rows.size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PageTask extends AsyncTask<Void, Void, ServiceResponse> {
        private final int from;

        PageTask(int from) {
            this.from = from;
        }

        @Override
        protected ServiceResponse doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("skip", String.valueOf(from));
            params.put("limit", String.valueOf(PAGE_SIZE));
            try {
                return ApiClient.doGetRequest("v1/assessments/" + assessmentId + "/leaderboard", params, true);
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
                    // The pattern "0.##" drops trailing zeros and keeps at most two decimals: 90.0
                    // shows as 90, 87.5 as 87.5 and 66.666 as 66.67.
                    DecimalFormat marks = new DecimalFormat("0.##");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        rows.add(new LeaderBoardEntity(row.optString("name"), marks.format(row.optDouble("marksObtained")),
                                row.optInt("rank"), row.optString("profileImageUrl")));
                    }
                    // Updated only when a 200 response parses; on any failure skip keeps its old
                    // value, though rows added before a parse error stay in the list.
                    skip = from;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared on every outcome, including a null response or an exception.
            LeaderboardAdapter.isLoading = false;
            adapter.updateEntries();
        }
    }
}
