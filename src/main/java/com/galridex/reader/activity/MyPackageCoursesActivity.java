/*
 * Lists the courses of one package by title and opens a tapped course in CourseTocActivity. A
 * LoadTask fetches the package's course array off the main thread, and its onPostExecute fills two
 * parallel lists. mCourses holds each course object, and mTitles holds its title, which the
 * ArrayAdapter shows. A failed load and an empty result each show a message instead of the list.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The courses of a package the user owns (extras PACKAGE_ID, PACKAGE_TITLE), from GET
 * /packages/{id}/courses; a tap opens the course's contents.
 */
public class MyPackageCoursesActivity extends AppCompatActivity {

    /**
     * Kept in step with mTitles, so the same index refers to the same course and a tapped row's
     * position finds its JSON here.
     */
    private final ArrayList<JSONObject> mCourses = new ArrayList<>();
    private final ArrayList<String> mTitles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_item_list_fragment);
        setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
        ListView list = findViewById(R.id.library_items_list);
        mProgressBar = findViewById(R.id.library_items_progress_bar);
        mNoContentText = findViewById(R.id.library_items_no_content_text);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mTitles);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCourse(mCourses.get(position));
            }
        });
        new LoadTask(getApplicationContext(), getIntent().getStringExtra("PACKAGE_ID")).execute();
    }

    private void openCourse(JSONObject course) {
        JSONObject resource = course.optJSONObject("galridex:resource");
        Intent intent = new Intent(this, CourseTocActivity.class);
        intent.putExtra("IS_DOWNLOADED", false);
        // Downloadable only when the course has a resource object and its offlineUsageMobile is
        // not false; a missing key counts as true.
        intent.putExtra("IS_ITEM_DOWNLOADABLE", resource != null && resource.optBoolean("galridex:offlineUsageMobile", true));
        intent.putExtra("TITLE", resource == null ? "" : resource.optString("galridex:title"));
        intent.putExtra("COURSE_ID", course.optString("_id"));
        // Falls back to "normal" when either the resource object or its courseType key is missing.
        intent.putExtra("COURSE_TYPE", resource == null ? "normal" : resource.optString("galridex:courseType", "normal"));
        intent.putExtra("IS_SAMPLE", false);
        startActivity(intent);
    }

    private class LoadTask extends AsyncTask<Void, Void, JSONArray> {
        private final Context context;
        private final String packageId;

        LoadTask(Context context, String packageId) {
            this.context = context;
            this.packageId = packageId;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            // When offline, the task returns null without making a request.
            if (!Utility.isInternetConnected(context)) {
                return null;
            }
            try {
                ServiceResponse response = ApiClient.doGetRequest("packages/" + packageId + "/courses", new HashMap<String, String>());
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                return new JSONObject(response.getResponse()).getJSONArray("data");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray data) {
            mProgressBar.setVisibility(View.GONE);
            // null stands for any failure (offline, a non-200 status or an exception), and each of
            // these shows the no-connection text; only a successful empty array shows the no-items
            // text.
            if (data == null || data.length() == 0) {
                mNoContentText.setText(data == null ? R.string.no_internet_connection : R.string.no_items_message);
                mNoContentText.setVisibility(View.VISIBLE);
                return;
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject course = data.optJSONObject(i);
                mCourses.add(course);
                JSONObject resource = course.optJSONObject("galridex:resource");
                // A course without a resource object still gets a row, with an empty title, so
                // positions stay aligned with mCourses.
                mTitles.add(resource == null ? "" : resource.optString("galridex:title"));
            }
            // Needed because the adapter was built over mTitles and the rows were added to the
            // list directly, not through the adapter.
            mAdapter.notifyDataSetChanged();
        }
    }
}
