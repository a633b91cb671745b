/*
 * Loads a course's reviews a page at a time into mReviews, the list the ReviewAdapter was built
 * on. loadReviews advances mSkip by PAGE_SIZE and starts a LoadReviewsTask with the new offset;
 * getSkip exposes that offset. On the first page, the server's userReview, when present, is placed
 * ahead of that page's data entries. On failure, mSkip is moved back and a toast is shown;
 * ReviewAdapter's static isLoading flag is cleared when each load ends.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** All reviews of a course (course_id), PAGE_SIZE at a time as the list scrolls. */
public class ReviewDetailActivity extends AppCompatActivity {

    private static final int PAGE_SIZE = 12;

    /**
     * The adapter holds this same list, so pages are appended here and then updateEntries() is
     * called with no argument.
     */
    private final ArrayList<ReviewsEntity> mReviews = new ArrayList<ReviewsEntity>();
    private String mCourseId;
    /**
     * The offset starts one page below zero so the first loadReviews asks skip 0; later calls ask
     * 12, 24 and so on.
     */
    private int mSkip = -PAGE_SIZE;
    private ReviewAdapter mAdapter;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mCourseId = getIntent().getStringExtra("course_id");
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        RecyclerView list = (RecyclerView) findViewById(R.id.top_reviews_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ReviewAdapter(this, mReviews, mCourseId);
        list.setAdapter(mAdapter);
        loadReviews();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** The skip of the page loaded last. */
    public int getSkip() {
        return mSkip;
    }

    /** Loads the next page of reviews. */
    public void loadReviews() {
        // The offset is advanced on the main thread and passed to the task as a parameter, so the
        // request uses this call's value even if mSkip changes later.
        mSkip += PAGE_SIZE;
        new LoadReviewsTask().execute(mSkip);
    }

    private class LoadReviewsTask extends AsyncTask<Integer, Void, ArrayList<ReviewsEntity>> {

        @Override
        protected ArrayList<ReviewsEntity> doInBackground(Integer... skip) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("limit", "" + PAGE_SIZE);
            params.put("skip", "" + skip[0]);
            ArrayList<ReviewsEntity> page = new ArrayList<ReviewsEntity>();
            try {
                ServiceResponse response = ApiClient.doGetRequest("/courses/" + mCourseId + "/description/reviews/get", params);
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                // One parser serves the whole page: timestamps in ISO form with milliseconds and a
                // literal Z are read as UTC. The same SimpleDateFormat goes to each
                // parseCourseReviews call on this background thread.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                JSONObject body = new JSONObject(response.getResponse());
                // The user's own review is added only with the first page, first in order and
                // flagged true. Later pages leave it out, so it appears once.
                if (skip[0] == 0 && body.has("userReview")) {
                    page.add(Utility.parseCourseReviews(body.getJSONObject("userReview"), sdf, true));
                }
                // A missing data array throws, and the whole page becomes null, including any
                // userReview parsed above.
                JSONArray data = body.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    page.add(Utility.parseCourseReviews(data.getJSONObject(i), sdf, false));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return page;
        }

        @Override
        protected void onPostExecute(ArrayList<ReviewsEntity> page) {
            mProgressBar.setVisibility(View.GONE);
            // Cleared on every outcome, failures included.
            ReviewAdapter.isLoading = false;
            if (page == null) {
                // Undo the advance so the next loadReviews asks the same offset. Failing at 12
                // returns mSkip to 0, and the retry asks 12 again.
                mSkip -= PAGE_SIZE;
                Toast.makeText(ReviewDetailActivity.this, "Could not load reviews", Toast.LENGTH_SHORT).show();
                return;
            }
            mReviews.addAll(page);
            mAdapter.updateEntries();
        }
    }
}
