package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.util.HashMap;

/**
 * A discussion item of a course (ITEM, a CourseTocEntity of type startdiscussion or
 * replydiscussion): its instructions and a box for the learner's post, sent to
 * POST courses/<c>/items/<i>/discussion; a post completes the item.
 */
public class CourseDiscussionItemActivity extends AppCompatActivity {

    private CourseTocEntity item;
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_discussion_item);
        item = (CourseTocEntity) getIntent().getSerializableExtra("ITEM");
        courseId = getIntent().getStringExtra("COURSE_ID");
        setTitle(item.getTitle());
        ((TextView) findViewById(R.id.discussion_instructions)).setText(item.getPostInstruction());
        final EditText postText = (EditText) findViewById(R.id.discussion_post_text);
        ((Button) findViewById(R.id.discussion_post_button)).setOnClickListener(v -> {
            String text = postText.getText().toString().trim();
            if (text.isEmpty()) {
                postText.setError(getString(R.string.discussion_post_empty));
                return;
            }
            post(text);
        });
        getIntent().putExtra("ITEM_ID", item.getId());
        CourseItemNavigation.attach(this, false);
    }

    private void post(final String text) {
        new AsyncTask<Void, Void, ServiceResponse>() {
            @Override
            protected ServiceResponse doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("text", text);
                params.put("type", item.getType());
                try {
                    return ApiClient.doPostRequest("courses/" + courseId + "/items/" + item.getId() + "/discussion", params);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResponse response) {
                if (response != null && response.getStatusCode() == 200) {
                    Toast.makeText(CourseDiscussionItemActivity.this, R.string.discussion_posted, Toast.LENGTH_SHORT).show();
                    CourseTocActivity.sRefreshItemFlag = true;
                    CourseTocActivity.sRefreshItemAfterDiscussion = true;
                    ((EditText) findViewById(R.id.discussion_post_text)).setText("");
                } else {
                    Toast.makeText(CourseDiscussionItemActivity.this, R.string.error_message, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
