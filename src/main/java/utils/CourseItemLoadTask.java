/*
 * Runs the completion request as an AsyncTask and reports back through ItemLoadListener:
 * showProgress before the work, then one of onNoInternet, onCompletionReceived or onError on the
 * main thread. doInBackground folds every outcome into a string that onPostExecute sorts: one of
 * the two marker constants, an empty string for a failure with no server body, or the server's
 * error body.
 */
package utils;

import android.content.Context;
import android.os.AsyncTask;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import listeners.ItemLoadListener;

/**
 * Records a course item as completed on the server (POST courses/{courseId}/items/{itemId}/complete
 * with the seconds spent on it), so that the course can move on to its next item.
 */
public class CourseItemLoadTask extends AsyncTask<Void, Void, String> {

    private static final String NO_INTERNET = "no_internet";
    private static final String DONE = "done";

    private final Context context;
    private final ItemLoadListener listener;
    private final String courseId;
    private final String itemId;
    private final long timeSpent;

    public CourseItemLoadTask(Context context, ItemLoadListener listener, String courseId, String itemId, long timeSpent) {
        // Only the application context is kept, so the task does not hold on to a screen's context
        // while it runs.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.courseId = courseId;
        this.itemId = itemId;
        this.timeSpent = timeSpent;
    }

    @Override
    protected void onPreExecute() {
        listener.showProgress();
    }

    @Override
    protected String doInBackground(Void... voids) {
        if (!Utility.isInternetConnected(context)) {
            return NO_INTERNET;
        }
        Map<String, String> params = new HashMap<>();
        params.put("timeSpent", String.valueOf(timeSpent));
        try {
            ServiceResponse response = ApiClient.doPostRequest("courses/" + courseId + "/items/" + itemId + "/complete", params);
            if (response == null) {
                return "";
            }
            // A non-200 reply passes its body on as the error text, while a missing reply or a
            // thrown exception gives an empty string instead.
            return response.getStatusCode() == 200 ? DONE : response.getResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (NO_INTERNET.equals(result)) {
            listener.onNoInternet();
        } else if (DONE.equals(result)) {
            listener.onCompletionReceived(courseId, itemId);
        } else {
            // An empty result falls back to the app's generic error message.
            listener.onError(result.isEmpty() ? context.getString(com.galridex.learn.reader.R.string.error_message) : result);
        }
    }
}
