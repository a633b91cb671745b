/*
 * Shows one discussion post and lets the user add to its thread. Of the two ways in, both end in
 * showDiscussion, which builds a new adapter and sets mDiscussion. addComment checks state and
 * input on the main thread and hands HTML-escaped text to AddCommentTask. That task posts the
 * text, picks the new comment out of the returned post and appends it to the adapter. Both tasks
 * run on the thread pool and show the same progress bar while they work.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CommentsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A post's comment thread ("comments_data", the feed's DiscussionEntity; or "post_id", from a
 * discussion notification, loaded with GET activities/{id}): the post, its comments
 * (CommentsAdapter, which deletes and reports them) and a box to add a comment, POST
 * activities/{feedId}/comments/add, whose answer is the post with its comments.
 */
public class CommentDetailActivity extends AppCompatActivity {

    private CommentsAdapter mAdapter;
    private DiscussionEntity mDiscussion;
    private EditText mCommentEditText;
    private Button mSendButton;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_detail);
        setTitle(R.string.comments_title);
        // Null when the screen was opened with a post id, which sends it to the loading path
        // below.
        mDiscussion = (DiscussionEntity) getIntent().getSerializableExtra("comments_data");
        mRecyclerView = (RecyclerView) findViewById(R.id.comments_recycler_view);
        mCommentEditText = (EditText) findViewById(R.id.comment_edittext);
        mSendButton = (Button) findViewById(R.id.send_comment_button);
        mProgressBar = (ProgressBar) findViewById(R.id.comment_progress_bar);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (mDiscussion != null) {
            showDiscussion(mDiscussion);
        } else {
            // The post id extra goes to the task as params[0].
            new LoadPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("post_id"));
        }
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });
    }

    /**
     * Called by both paths; each call replaces the adapter, and the mDiscussion set here is what
     * addComment posts to.
     */
    private void showDiscussion(DiscussionEntity discussion) {
        mDiscussion = discussion;
        mAdapter = new CommentsAdapter(this, discussion);
        mRecyclerView.setAdapter(mAdapter);
    }

    private class LoadPostTask extends AsyncTask<String, Void, DiscussionEntity> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected DiscussionEntity doInBackground(String... params) {
            try {
                ServiceResponse response = ApiClient.doGetRequest("activities/" + params[0], new HashMap<String, String>(), true);
                if (response != null && response.getStatusCode() == 200) {
                    return Utility.getDiscussionEntity(new JSONObject(response.getResponse()));
                }
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(DiscussionEntity discussion) {
            mProgressBar.setVisibility(View.GONE);
            if (discussion != null) {
                showDiscussion(discussion);
            } else {
                Toast.makeText(CommentDetailActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void addComment() {
        // While the post is still loading there is no feed id to post to, so a send does nothing.
        if (mDiscussion == null) {
            return;
        }
        if (!SessionUtility.getInstance(this).isLoggedIn()) {
            Toast.makeText(this, getString(R.string.default_login_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        String text = mCommentEditText.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty.
        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_comment_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // htmlEncode escapes the markup characters, so the text goes in as plain text within one
        // paragraph: a<b becomes <p>a&lt;b</p>.
        new AddCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "<p>" + TextUtils.htmlEncode(text) + "</p>");
    }

    /**
     * The result is either a CommentsEntity on success or a String message on failure;
     * onPostExecute tells them apart with instanceof.
     */
    private class AddCommentTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            // Send stays disabled until the answer arrives, so a second tap cannot post the
            // comment twice.
            mSendButton.setEnabled(false);
        }

        /** The new comment, or the failure's message. */
        @Override
        protected Object doInBackground(String... params) {
            if (!Utility.isInternetConnected(CommentDetailActivity.this)) {
                return getString(R.string.no_internet_connection2);
            }
            Map<String, String> form = new HashMap<>();
            form.put("comment-html-text", params[0]);
            // When the screen was opened from a course item, the course and item ids go with the
            // comment.
            if (getIntent().hasExtra("COURSE_ID")) {
                form.put("courseId", getIntent().getStringExtra("COURSE_ID"));
                form.put("itemId", getIntent().getStringExtra("ITEM_ID"));
            }
            try {
                ServiceResponse response = ApiClient.doPostRequest("activities/" + mDiscussion.getFeedId() + "/comments/add", form);
                if (response != null && response.getStatusCode() == 200) {
                    // The server answers with the whole post, and the new comment is taken as the
                    // last of its comments. An empty list throws IndexOutOfBoundsException, which
                    // the catch turns into the error message.
                    ArrayList<CommentsEntity> comments = Utility.getDiscussionEntity(new JSONObject(response.getResponse())).getComments();
                    return comments.get(comments.size() - 1);
                }
                // A non-200 answer with a body shows that body; no answer, or an empty body, shows
                // the generic error.
                return response != null && !response.getResponse().isEmpty() ? response.getResponse() : getString(R.string.error_message);
            } catch (IOException | JSONException | RuntimeException e) {
                e.printStackTrace();
                return getString(R.string.error_message);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            mProgressBar.setVisibility(View.GONE);
            mSendButton.setEnabled(true);
            if (result instanceof CommentsEntity) {
                mCommentEditText.setText("");
                mAdapter.addComment((CommentsEntity) result);
                // Scrolls to the comment just appended at the end.
                mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                // The feeds' comment counts change.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
            } else {
                Toast.makeText(CommentDetailActivity.this, (String) result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
