/*
 * Pages through one hashtag's posts from the server and appends them to a single list shown by
 * TrendingFeedsAdapter. onCreate works out the tag, wires the views and asks for the first page,
 * and the adapter then calls loadFeedTask for each later page. Each request runs on a
 * LoadHashTagFeedTask, and only the latest one is kept. Only a successful result moves skip and
 * clears mFirstPage, so a failed page is asked for again on the next call.
 */
package com.galridex.reader.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The posts of one hashtag, 12 at a time (TrendingFeedsAdapter asks for the next page at the last
 * row). The tag comes from a trending row (FEED_ID) or from a hashtag link in a post
 * (examplenew://com.galridex.reader.activity/&lt;tag&gt;). GET hashtags/{tag}/feeds.
 */
public class TrendingFeedsActivity extends AppCompatActivity {

    /**
     * Page size, sent as the limit and used as the step between skip offsets.
     */
    private static final int PAGE = 12;

    private String mTag;
    /**
     * Offset of the last page that loaded successfully; it stays 0 until the first success.
     */
    private int skip;
    /**
     * True until a page loads; it picks which spinner shows and whether the next request repeats
     * skip or moves past it.
     */
    private boolean mFirstPage = true;
    private final ArrayList<DiscussionEntity> mItems = new ArrayList<>();
    private TrendingFeedsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoDataMessage;
    private LoadHashTagFeedTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion_fragment);
        // A tag in the extra wins over the link; from a link the tag is its last path segment.
        mTag = getIntent().getStringExtra("FEED_ID");
        Uri link = getIntent().getData();
        if (mTag == null && link != null) {
            mTag = link.getLastPathSegment();
        }
        // Falls back to empty so the title and the request path never hold null.
        if (mTag == null) {
            mTag = "";
        }
        setTitle("#" + mTag);
        mProgressBar = (ProgressBar) findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) findViewById(R.id.discussion_footer_progress_bar);
        mNoDataMessage = (TextView) findViewById(R.id.no_data_message);
        findViewById(R.id.no_content_button).setVisibility(View.GONE);
        RecyclerView list = (RecyclerView) findViewById(R.id.discussion_vertical_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TrendingFeedsAdapter(this, mItems);
        list.setAdapter(mAdapter);
        // The loading flag is static on the adapter class, so it is cleared here in case an
        // earlier screen left it set.
        TrendingFeedsAdapter.isLoading = false;
        loadFeedTask("");
    }

    /** Where the page last loaded starts. */
    public int getSkip() {
        return skip;
    }

    /** Loads the first page, then on each later call the page after the last one loaded. */
    public void loadFeedTask(String lastIndex) {
        // A cancelled AsyncTask never reaches onPostExecute, so only the latest request can change
        // skip or the list.
        if (mTask != null) {
            mTask.cancel(true);
        }
        // Example: the first call asks for 0; after it succeeds skip is 0 and mFirstPage is false,
        // so later calls ask for 12, then 24. If a page fails, skip is unchanged and the next call
        // asks for the same offset again.
        int next = mFirstPage ? skip : skip + PAGE;
        mTask = new LoadHashTagFeedTask();
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, next);
    }

    @Override
    protected void onDestroy() {
        // Cancelled here so a late result does not touch the views of a destroyed screen.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    private class LoadHashTagFeedTask extends AsyncTask<Integer, Void, ArrayList<DiscussionEntity>> {

        /**
         * The offset this task asked for, kept so onPostExecute can store it in skip, but only on
         * success.
         */
        private int mPageSkip;

        @Override
        protected void onPreExecute() {
            (mFirstPage ? mProgressBar : mFooterProgressBar).setVisibility(View.VISIBLE);
        }

        /** The page's posts, or null when it could not be loaded. */
        @Override
        protected ArrayList<DiscussionEntity> doInBackground(Integer... params) {
            mPageSkip = params[0];
            // Being offline returns null just like a server failure, so the user sees the same
            // error toast.
            if (!Utility.isInternetConnected(TrendingFeedsActivity.this)) {
                return null;
            }
            Map<String, String> query = new HashMap<>();
            query.put("limit", String.valueOf(PAGE));
            query.put("skip", String.valueOf(params[0]));
            try {
                // Uri.encode keeps a tag that holds spaces or reserved characters inside one path
                // segment.
                ServiceResponse response = ApiClient.doGetRequest("hashtags/" + Uri.encode(mTag) + "/feeds", query, true);
                // A null response, any status other than 200, or an exception while parsing all
                // give null.
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                ArrayList<DiscussionEntity> page = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    page.add(Utility.getDiscussionEntity(data.getJSONObject(i)));
                }
                return page;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<DiscussionEntity> page) {
            // Both spinners are hidden, whichever one was shown, and the adapter may ask for
            // another page again.
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            TrendingFeedsAdapter.isLoading = false;
            // On failure the list and the offsets stay as they were.
            if (page == null) {
                Toast.makeText(TrendingFeedsActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                return;
            }
            mFirstPage = false;
            skip = mPageSkip;
            mItems.addAll(page);
            // The whole list built so far is passed each time, not just the new page.
            mAdapter.updateEntries(mItems);
            mNoDataMessage.setText(R.string.no_data_found);
            // The message shows only while no post at all has been loaded.
            mNoDataMessage.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
