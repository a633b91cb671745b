/*
 * Shows trending hashtags and their counts in a RecyclerView. onActivityCreated builds a
 * TrendingFeedAdapter over ITEM_LIST and starts a load when the list is empty; onResume reloads
 * when the static sRefreshFlag is set. loadFeedTask cancels any running task and starts
 * LoadTrendingFeedTask. That task fetches the organisation's trending hashtags in the background
 * and keeps the raw body. Its onPostExecute parses the JSON array into ITEM_LIST on the UI thread,
 * hands the list to the adapter, and toggles the empty-state views. An auth-token mismatch sends
 * the user to login and finishes the activity. ITEM_LIST is saved to and restored from instance
 * state as a Serializable.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedAdapter;
import com.galridex.reader.entities.TrendsFeedItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Trend Feed fragment
 *
 */
public class TrendingFeedFragment extends Fragment {

    /**
     * Will be set to true for refreshing the feed.
     */
    public static boolean sRefreshFlag;

    /**
     * Held so that a new load, or onDestroyView, can cancel the task that is running.
     */
    public LoadTrendingFeedTask mLoadFeedTask;

    private Activity mActivity;
    private SessionUtility prefs;

    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private RecyclerView mRecyclerView;
    private TrendingFeedAdapter mAdapter;
    ApplicationLevel mApp;

    private ProgressBar mProgressBar;
    /**
     * One list shared by the whole fragment: onCreateView may replace it with the restored copy,
     * onActivityCreated passes it to the adapter, parseFeedResponse appends to it, and onResume
     * clears it before a refresh.
     */
    private ArrayList<TrendsFeedItem> ITEM_LIST = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is restored here, before onActivityCreated builds the adapter, so restored
        // items are shown and the size check there skips the fetch.
        if (savedInstanceState != null) {
            ITEM_LIST = (ArrayList<TrendsFeedItem>) savedInstanceState
                    .getSerializable("data");
        }
        View discussionLayout = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = discussionLayout.findViewById(R.id.discussion_progress_bar);
        mNoContentMessage = discussionLayout.findViewById(R.id.no_data_message);
        mNoContentIcon = discussionLayout.findViewById(R.id.empty_list_icon);

        mRecyclerView = discussionLayout.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        return discussionLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared first, so one request gives one reload; the list is cleared so the
        // new parse does not append to the old entries.
        if (sRefreshFlag) {
            sRefreshFlag = false;
            ITEM_LIST.clear();
            loadFeedTask("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = SessionUtility.getInstance(getActivity());

        mAdapter = new TrendingFeedAdapter(mActivity, ITEM_LIST);

        mRecyclerView.setAdapter(mAdapter);

        // A fresh start has an empty list and fetches; a restored, non-empty list is shown as it
        // is.
        if ((ITEM_LIST.size()) == 0) {
            loadFeedTask("");
        }
    }

    public void showNoContentView() {
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
    }

    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under "data", the key that onCreateView reads back.
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // AndroidX gives the fragment a fresh child FragmentManager after onDetach; a null one here
            // would crash Fragment.performDetach.

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling with true stops onPostExecute from running, so it never touches views that
        // are already destroyed.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
    }

    // Loads the trending feed from the server, cancelling any running load
    public void loadFeedTask(String lastIndex) {
        // Parsing happens in onPostExecute, which a cancelled task skips, so only the newest task
        // adds items to ITEM_LIST.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadTrendingFeedTask();
        // The thread-pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastIndex);
    }

    public class LoadTrendingFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Stays "" when the call succeeds but the status is neither 200 nor an auth mismatch;
         * onPostExecute then falls through to the error toast.
         */
        String result = "";

        /**
         * The raw response body, passed from the background thread to onPostExecute.
         */
        String feedResponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... feedIndex) {

            // A placeholder with an empty body and NULL_STATUS_CODE, so that after an exception
            // neither the auth check nor the 200 check matches.
            ServiceResponse sResponse = new ServiceResponse("",
                    Utility.NULL_STATUS_CODE);

            Map<String, String> additionalParams = new HashMap<>();
            String path = mApp.getOrgId() + "/trendinghashtags";
            // Asks for the first 100 trending entries in a single page.
            additionalParams.put("limit", "100");
            additionalParams.put("skip", "0");

            try {
                sResponse = ApiClient.doGetRequest(path, additionalParams, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                result = "false";
            } catch (IOException e) {
                e.printStackTrace();
                result = "false";
            }

            // The auth check matches the body text exactly and runs before the status check, so it
            // applies whatever the status code is.
            if (sResponse.getResponse().equals("Auth token do not match")) {
                result = "Auth token do not match";
            } else if (sResponse.getStatusCode() == 200) {

                // Parsed on the UI thread in onPostExecute, where the adapter's list is changed.
                feedResponse = sResponse.getResponse();
                result = "true";

            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            // A parse failure turns result into "false", so the error toast is shown instead of
            // the list.
            if (result.equals("true")) {
                try {
                    parseFeedResponse(feedResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "false";
                }
            }

            if (result.equals("Auth token do not match")) {
                cancel(true);
                // The login screen is opened and then the current activity is finished.
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                mAdapter.updateEntries(ITEM_LIST);

                if (ITEM_LIST.size() == 0) {
                    // Content list is empty, show no content message & image
                    showNoContentView();
                } else {
                    // Content list is not empty, hide no content message & image
                    hideNoContentView();
                }

            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Parse response.
     *
     * @param response the response
     * @throws JSONException the json exception
     */
    private void parseFeedResponse(String response) throws JSONException {

        // The body must be a top-level JSON array. Each object gives one item; for example,
        // {"count":"12","_id":"exam"} becomes an item labelled "exam" with count "12".
        JSONArray JsonProductsArray = new JSONArray(response);

        for (int i = 0; i < JsonProductsArray.length(); i++) {

            TrendsFeedItem item = new TrendsFeedItem();

            JSONObject event = JsonProductsArray.getJSONObject(i);
            item.setTrendCount(event.getString("count"));
            item.setTrendLabel(event.getString("_id"));

            // Items are appended and not cleared here, and entries parsed before a malformed one
            // stay in the list.
            ITEM_LIST.add(item);
        }
    }

}
