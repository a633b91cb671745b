package com.galridex.reader.utility;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.util.HashMap;

/**
 * Blocks or unblocks a member for the logged-in user: execute(userId, "block" | "unblock"), POST
 * users/{userId}/block|unblock. A blocked member's posts and comments leave the user's feeds, so
 * the feeds reload when next shown. A failure is shown as a toast.
 */
public class BlockUserTask extends AsyncTask<String, Void, Boolean> {

    private final Activity mActivity;

    public BlockUserTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String userId = params[0];
        String action = params.length > 1 && "unblock".equals(params[1]) ? "unblock" : "block";
        if (userId == null || userId.isEmpty() || !Utility.isInternetConnected(mActivity)) {
            return false;
        }
        try {
            ServiceResponse response = ApiClient.doPostRequest("users/" + userId + "/" + action, new HashMap<String, String>());
            return response != null && response.getStatusCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (done) {
            DiscussionFragment.mRefreshFeed = true;
            DiscussionFragment.mRefreshMyFeed = true;
        } else {
            Toast.makeText(mActivity.getApplicationContext(), mActivity.getApplicationContext().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
        }
    }
}
