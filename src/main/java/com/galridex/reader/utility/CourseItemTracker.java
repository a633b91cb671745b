package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.util.HashMap;

/**
 * What the course item screens (video, PDF, web page, discussion) tell the table of contents:
 * an item is done (saved on the server, so controlled flow unlocks the next one), and "go to the
 * next / previous item" (the OPEN_COURSE_ITEM broadcast that CourseTocActivity listens to).
 */
public final class CourseItemTracker {

    private CourseItemTracker() {
    }

    /**
     * Saves the item as completed on the server (POST courses/<c>/items/<i>/complete) in the
     * background; the table of contents reloads when the user comes back to it. Samples and
     * downloaded courses are not tracked online.
     */
    public static void complete(final Activity activity, final String courseId, final String itemId, final long seekTime) {
        if (courseId == null || itemId == null) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("seekTime", String.valueOf(seekTime));
                try {
                    ServiceResponse response = ApiClient.doPostRequest("courses/" + courseId + "/items/" + itemId + "/complete", params);
                    return response.getStatusCode() == 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (saved) {
                    CourseTocActivity.sRefreshItemFlag = true;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Asks the table of contents to open the item after ("next") or before ("previous") this one. */
    public static void openNeighbour(Activity activity, String itemId, String action, boolean completed) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", completed);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }
}
