/*
 * Builds and sends one discussion post. onCreate reads the intent once: the course fields when
 * IS_FROM_COURSE is set, otherwise the selectable groups; the group spinner is hidden when no
 * groups remain. post() checks the text, picks the circle id from the spinner or from the course's
 * circle, HTML-escapes the text, and hands both to PostDiscussionTask. The task checks the
 * connection and sends the form to activities/create. On the main thread it turns the result into
 * one of four outcomes: offline or no response, success, server message, or generic error.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts a discussion: the user writes a post and picks the group it goes to (the groups the feed
 * passed in "groups_data", less its "All" tab). From a course's discussion tab the post goes to the
 * course's circle and item instead (IS_FROM_COURSE, CIRCLE_ID, COURSE_ID, ITEM_ID); on the course
 * platform (IS_COURSE) it goes to the organisation's feed. POST activities/create.
 */
public class StartDiscussionActivity extends AppCompatActivity {

    private EditText mPostEditText;
    private Spinner mGroupSpinner;
    private ProgressBar mProgressBar;
    private Button mPostButton;
    /**
     * Holds the groups the spinner offers, in the order received. It stays empty for course posts,
     * and the spinner is then hidden.
     */
    private final ArrayList<GroupEntity> mGroups = new ArrayList<>();
    private boolean isFromCourse;
    /**
     * The course fields start as empty strings rather than null, so form values are never null.
     * They are filled only when IS_FROM_COURSE is set.
     */
    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        setTitle(R.string.start_discussion);
        mPostEditText = (EditText) findViewById(R.id.discussion_edittext);
        mGroupSpinner = (Spinner) findViewById(R.id.group_spinner);
        mProgressBar = (ProgressBar) findViewById(R.id.start_discussion_progress_bar);
        mPostButton = (Button) findViewById(R.id.post_button);
        NetworkImageView profilePic = (NetworkImageView) findViewById(R.id.profile_pic);
        profilePic.setErrorImageResId(R.drawable.avatar);
        profilePic.setImageUrl(getIntent().getStringExtra("profile_url"), ApplicationLevel.getInstance().getImageLoader());

        isFromCourse = getIntent().getBooleanExtra("IS_FROM_COURSE", false);
        if (isFromCourse) {
            mCircleId = valueOrEmpty(getIntent().getStringExtra("CIRCLE_ID"));
            mCourseId = valueOrEmpty(getIntent().getStringExtra("COURSE_ID"));
            mItemId = valueOrEmpty(getIntent().getStringExtra("ITEM_ID"));
        }
        @SuppressWarnings("unchecked")
        ArrayList<GroupEntity> groups = (ArrayList<GroupEntity>) getIntent().getSerializableExtra("groups_data");
        // Groups are ignored for course posts, and the entry whose group id is "All" is left out
        // of the choices.
        if (!isFromCourse && groups != null) {
            for (GroupEntity group : groups) {
                if (!"All".equals(group.getGroupId())) {
                    mGroups.add(group);
                }
            }
        }
        if (mGroups.isEmpty()) {
            mGroupSpinner.setVisibility(View.GONE);
        } else {
            // ArrayAdapter labels each GroupEntity by its toString.
            mGroupSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, mGroups));
        }
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private void post() {
        String text = mPostEditText.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_post_alert), Toast.LENGTH_SHORT).show();
            return;
        }
        // With groups, the spinner's choice wins. Otherwise the course's circle id is used, which
        // is "" for a feed post that had no groups.
        String circleId = mCircleId;
        if (!mGroups.isEmpty()) {
            circleId = ((GroupEntity) mGroupSpinner.getSelectedItem()).getGroupId();
        }
        // The text is HTML-escaped and wrapped in a paragraph, so "a < b" is sent as <p>a &lt;
        // b</p>. THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queueing it
        // on the serial executor.
        new PostDiscussionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                "<p>" + TextUtils.htmlEncode(text) + "</p>", circleId);
    }

    private class PostDiscussionTask extends AsyncTask<String, Void, ServiceResponse> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mPostButton.setEnabled(false);
        }

        @Override
        protected ServiceResponse doInBackground(String... params) {
            // When offline, the task returns null before any request. onPostExecute tells this
            // apart from the maintenance case by checking the connection again.
            if (!Utility.isInternetConnected(StartDiscussionActivity.this)) {
                return null;
            }
            Map<String, String> form = new HashMap<>();
            form.put("post-html-text", params[0]);
            form.put("circleId", params[1]);
            // courseId and itemId go only with course posts; feed posts send just the text and
            // circleId.
            if (isFromCourse) {
                form.put("courseId", mCourseId);
                form.put("itemId", mItemId);
            }
            try {
                return ApiClient.doPostRequest("activities/create", form);
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                // Network and state errors become a response with NULL_STATUS_CODE and an empty
                // body, which falls through to the generic error toast below.
                return new ServiceResponse("", Utility.NULL_STATUS_CODE);
            }
        }

        @Override
        protected void onPostExecute(ServiceResponse response) {
            mProgressBar.setVisibility(View.GONE);
            // Restored before the outcome is chosen, so the user can retry after any failure.
            mPostButton.setEnabled(true);
            if (response == null) {
                // Offline; or the server is under maintenance, whose screen ApiClient has opened.
                if (!Utility.isInternetConnected(StartDiscussionActivity.this)) {
                    Toast.makeText(StartDiscussionActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
                }
            } else if (response.getStatusCode() == 200) {
                // Both feeds show the new post the next time they are resumed.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;
                Toast.makeText(StartDiscussionActivity.this, getString(R.string.discussion_post_done), Toast.LENGTH_SHORT).show();
                finish();
            } else if (response.getStatusCode() != Utility.NULL_STATUS_CODE && !response.getResponse().isEmpty()) {
                Toast.makeText(StartDiscussionActivity.this, Html.fromHtml(response.getResponse()).toString(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(StartDiscussionActivity.this, getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
