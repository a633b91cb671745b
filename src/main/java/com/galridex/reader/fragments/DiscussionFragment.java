/*
 * Shows a paged discussion feed in a RecyclerView: either the organization-wide feed (type "All")
 * or the user's own feed. When there is nothing to show, or no connection, it swaps in an
 * empty-state or offline view instead. onActivityCreated reads the arguments, builds the
 * DiscussionAdapter and starts the first LoadFeedTask. Each task picks an endpoint from mType and
 * its string parameter, fetches up to 12 entries at offset skip, and on success replaces ITEM_LIST
 * and pushes it to the adapter. mLoadMoreFlag decides whether a task restarts at offset 0 or
 * advances by 12, and the static refresh flags, shared by every instance, trigger a reload in
 * onResume or setUserVisibleHint.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StartDiscussionActivity;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends Fragment {

    private DiscussionAdapter mDiscussionAdapter;

    /**
     * Feed kind: "All" selects the organization feed, and any other value selects the user's feed,
     * whose sub-feed is chosen by the string passed to loadFeedTask. Set from the FEED_TYPE
     * argument or from restored state.
     */
    private String mType = "All";

    /**
     * Entries currently shown; saved to and restored from instance state under "data", and
     * replaced wholesale by each successful load.
     */
    private ArrayList<DiscussionEntity> ITEM_LIST = new ArrayList<>();

    /**
     * Offset sent as the "skip" query parameter; onPreExecute sets it to 0 for a fresh load or
     * adds 12 (the page size) otherwise, so successive non-fresh loads request 12, 24, 36.
     */
    private int skip = 0;

    private Activity mActivity;

    /**
     * True means the next task is a fresh load from offset 0 with the full-screen progress bar;
     * onPostExecute clears it so later tasks page forward. It also stops onActivityCreated from
     * starting a second initial load while one is pending.
     */
    private boolean mLoadMoreFlag = false;

    private TextView mNoContentMessage;

    private ImageView mNoContentIcon;

    private Button mNoContentButton;

    private Bundle mArgs;

    private SessionUtility prefs;

    /**
     * Set from the FROM_COURSE_TAB argument; course feeds skip the group check in the empty-state
     * button and the group refresh in refreshFeed, and may filter by mCircleId.
     */
    private boolean isFromCourse = false;

    private ProgressBar mProgressBar;

    private ProgressBar mFooterProgressBar;

    SimpleDateFormat format;

    private RecyclerView mRecyclerView;

    /**
     * Course context, copied from the arguments only when FROM_COURSE_TAB is present and otherwise
     * left as empty strings; passed to the adapter and to StartDiscussionActivity.
     */
    private String mCircleId = "";
    private String mCourseId = "";
    private String mItemID = "";
    private String mDiscussionType = "";

    private boolean isCourseDownloaded = false;

    /**
     * Public static, so shared by every instance: when true, a non-"All" fragment reloads on its
     * next onResume or visible hint. onPause and refreshFeed clear it.
     */
    public static boolean mRefreshMyFeed;

    /**
     * Same as mRefreshMyFeed, but read by fragments of type "All".
     */
    public static boolean mRefreshFeed;

    ApplicationLevel mApp;

    @Override
    public void onResume() {
        super.onResume();
        // Reload only if the flag for this fragment's own feed type is set.
        if (mType.equalsIgnoreCase("All")) {
            if (mRefreshFeed) {
                refreshFeed();
            }
        }
        if (!mType.equalsIgnoreCase("All")) {
            if (mRefreshMyFeed) {
                refreshFeed();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing on pause means only requests raised after this point, while the fragment is off
        // screen, trigger the reload on the next onResume.
        mRefreshFeed = false;
        mRefreshMyFeed = false;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Called when the fragment's page becomes visible in a pager; applies the same per-type
        // check as onResume, so switching tabs also honors a pending refresh.
        if (isVisibleToUser) {
            if (mType.equalsIgnoreCase("All")) {
                if (mRefreshFeed) {
                    refreshFeed();
                }
            }
            if (!mType.equalsIgnoreCase("All")) {
                if (mRefreshMyFeed) {
                    refreshFeed();
                }
            }
        }
    }

    /**
     * Does nothing until onActivityCreated has built the adapter. Empties local and adapter data
     * and raises mLoadMoreFlag, so the task restarts at offset 0 with the main progress bar.
     */
    private void refreshFeed() {
        if (mDiscussionAdapter != null) {
            if (mType.equalsIgnoreCase("All")) {
                // mRefreshFeed is cleared only by "All" fragments, so a pending organization-feed
                // request survives a my-feed refresh; mRefreshMyFeed is cleared by either type.
                mRefreshFeed = false;
            }
            mRefreshMyFeed = false;
            ITEM_LIST.clear();
            mLoadMoreFlag = true;
            mDiscussionAdapter.clearAdapterData();
            if (!isFromCourse) {
                // Group data is reloaded only outside the course context.
                mDiscussionAdapter.refreshAllGroupData();
            }
            // An empty parameter means no circle filter for "All" and the default user feed
            // otherwise.
            loadFeedTask("");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is used later by the background task for the connectivity check, the login
        // redirect and toasts.
        this.mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the keys written by onSaveInstanceState; mType may still be overwritten by the
        // FEED_TYPE argument in onActivityCreated.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
            mType = savedInstanceState.getString("type");
            ITEM_LIST = (ArrayList<DiscussionEntity>) savedInstanceState.getSerializable("data");
        } else {
            skip = 0;
        }
        View view = inflater.inflate(R.layout.discussion_fragment, container, false);
        mProgressBar = (ProgressBar) view.findViewById(R.id.discussion_progress_bar);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.discussion_footer_progress_bar);
        mNoContentMessage = (TextView) view.findViewById(R.id.no_data_message);
        mNoContentIcon = (ImageView) view.findViewById(R.id.empty_list_icon);
        mNoContentButton = (Button) view.findViewById(R.id.no_content_button);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.discussion_vertical_list);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));

        // On the "All" feed the empty-state button starts a new discussion; on the user feed it
        // jumps back to the first pager page.
        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType.equalsIgnoreCase("All")) {
                    final ArrayList<GroupEntity> groupEntityArrayList = mDiscussionAdapter.getUserGroups();
                    // Outside a course, a null group list or one with at most one entry shows the
                    // alert instead; for example, a list of size 1 leads to the alert.
                    if (!isFromCourse && (groupEntityArrayList == null || groupEntityArrayList.size() <= 1)) {
                        Toast.makeText(getActivity(), getString(R.string.user_not_part_of_any_group_alert), Toast.LENGTH_LONG).show();
                    } else {
                        String mUserImageUrl = "https://learn.example/readerapi/profile/" + mApp.getUserId_2() + "/pic?userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId();

                        Intent startDiscussionActivity = new Intent(getActivity(), StartDiscussionActivity.class);
                        startDiscussionActivity.putExtra("profile_url", mUserImageUrl);
                        // Course context is forwarded only for course feeds.
                        if (isFromCourse) {
                            startDiscussionActivity.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
                            startDiscussionActivity.putExtra("IS_FROM_COURSE", true);
                            startDiscussionActivity.putExtra("CIRCLE_ID", mCircleId);
                            startDiscussionActivity.putExtra("COURSE_ID", mCourseId);
                            startDiscussionActivity.putExtra("ITEM_ID", mItemID);
                        }
                        // On a course platform the group list is not sent; otherwise the user's
                        // groups go along as an extra.
                        if (prefs.isCoursePlatform()) {
                            startDiscussionActivity.putExtra("IS_COURSE", true);
                        } else {
                            startDiscussionActivity.putExtra("groups_data", groupEntityArrayList);

                        }
                        getActivity().startActivity(startDiscussionActivity);
                    }

                } else {
                    // The pager is looked up inside the container this view was inflated into; if
                    // either is missing, the click does nothing.
                    if (container != null) {
                        ViewPager viewPager = (ViewPager) container.findViewById(R.id.store_home_viewpager);
                        if (viewPager != null) {
                            viewPager.setCurrentItem(0);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Leaves the list visible and shows the button, unlike the offline view, which hides both.
     */
    public void showNoContentView() {
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentMessage.setText(getString(R.string.no_data_found));
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.VISIBLE);
    }

    public void showNoInternetView() {
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
        mNoContentMessage.setText(getString(R.string.no_internet_connection2));
        mNoContentIcon.setVisibility(View.VISIBLE);
        mNoContentMessage.setVisibility(View.VISIBLE);
        mNoContentButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Undoes either empty-state view and shows the list again.
     */
    public void hideNoContentView() {
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        prefs = SessionUtility.getInstance(getActivity());
        mArgs = getArguments();

        // Arguments are read only when FEED_TYPE is present, and the course fields also need
        // FROM_COURSE_TAB; a missing string key yields null rather than the empty default.
        if ((mArgs != null) && (mArgs.containsKey("FEED_TYPE"))) {
            mType = mArgs.getString("FEED_TYPE");
            if (mArgs.containsKey("FROM_COURSE_TAB")) {
                isCourseDownloaded = mArgs.getBoolean("IS_DOWNLOADED");
                isFromCourse = mArgs.getBoolean("FROM_COURSE_TAB");
                mCircleId = mArgs.getString("CIRCLE_ID");
                mItemID = mArgs.getString("ITEM_ID");
                mCourseId = mArgs.getString("COURSE_ID");
                mDiscussionType = mArgs.getString("DISCUSSION_TYPE");
            }
        }

        // The adapter is built after the arguments are read because it takes the feed type and
        // course context as constructor values.
        mDiscussionAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemID, isCourseDownloaded);
        mRecyclerView.setAdapter(mDiscussionAdapter);

        // On a first start (nothing restored, no load pending) this fetches page one; after a
        // state restore, the saved entries are shown without a request.
        if (ITEM_LIST.size() == 0 && !mLoadMoreFlag) {
            mLoadMoreFlag = true;
            loadFeedTask("");
        } else {
            mDiscussionAdapter.updateEntries(ITEM_LIST);
        }
    }

    public int getSkip() {
        return skip;
    }

    /**
     * Raising mLoadMoreFlag means the next task started through loadFeedTask runs as a fresh load,
     * and onPreExecute then sets skip back to 0.
     */
    public void setSkip(int skip) {
        mLoadMoreFlag = true;
        this.skip = skip;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("type", mType);
        outState.putInt("skip", skip);
        outState.putSerializable("data", ITEM_LIST);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the child fragment manager so a reattached fragment starts with a fresh one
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
        // Cancelling keeps a late response away from views being destroyed, since AsyncTask does
        // not call onPostExecute for a cancelled task.
        if (mLoadFeedTask != null)
            mLoadFeedTask.cancel(true);
        super.onDestroyView();
    }

    public LoadFeedTask mLoadFeedTask;

    /**
     * Only one task runs per fragment: the previous one is cancelled, so a stale response cannot
     * overwrite a newer one. The thread pool executor lets it run alongside other AsyncTasks
     * instead of queuing behind them.
     */
    public void loadFeedTask(final String circleId) {
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        mLoadFeedTask = new LoadFeedTask();
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, circleId);
    }

    public class LoadFeedTask extends AsyncTask<String, Void, String> {

        /**
         * Outcome code read by onPostExecute: "true", "false", "no_internet", the auth-mismatch
         * text, or "" when the server answered with a status other than 200.
         */
        String result = "";

        /**
         * Entries parsed in the background; they reach ITEM_LIST only on the main thread in
         * onPostExecute.
         */
        ArrayList<DiscussionEntity> mPage = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request, so skip is settled before doInBackground
            // reads it. Example: a fresh load gives skip 0, and the next non-fresh task gives 12.
            if (mLoadMoreFlag) {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            } else {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            if (Utility.isInternetConnected(mActivity)) {
                // Default response so the checks below still work when the request throws; result
                // is then already "false".
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                String url = "";
                Map<String, String> queryParams = new HashMap<>();

                boolean isSessionRequired = true;
                // Logged-in users get the organization's activity feed with a session; guests get
                // the public feed without one.
                if (mType.equalsIgnoreCase("All")) {
                    if (prefs.isLoggedIn())
                        url = "activities/organization/" + mApp.getOrgId();
                    else {
                        url = "organization/feeds/all";
                        isSessionRequired = false;
                    }
                    // An explicit circle id wins; otherwise a course feed falls back to its own
                    // circle.
                    if (params[0].length() > 0) {
                        queryParams.put("circleId", params[0]);
                    } else {
                        if (isFromCourse && mCircleId.length() > 0) {
                            queryParams.put("circleId", mCircleId);
                        }
                    }
                } else {
                    // For the user feed the parameter names the sub-feed; empty and "Started"
                    // share the same endpoint.
                    if (params[0].isEmpty()) {
                        url = "userfeed/get";
                    } else if (params[0].equalsIgnoreCase("Started")) {
                        url = "userfeed/get";
                    } else if (params[0].equalsIgnoreCase("Commented")) {
                        url = "commentedUserfeed/get";
                    } else if (params[0].equalsIgnoreCase("Tagged")) {
                        url = "taggedUserfeed/get";
                    }
                }

                // Page size 12 matches the step added to skip in onPreExecute.
                queryParams.put("limit", "12");
                queryParams.put("skip", skip + "");
                try {
                    serviceResponse = ApiClient.doGetRequest(url, queryParams, isSessionRequired);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // A session mismatch is detected by the body text and takes priority over the
                // status code.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (serviceResponse.getStatusCode() == 200) {
                    // The "data" array is parsed into a local list and published to mPage only
                    // when every item parsed, so a JSON error leaves mPage empty.
                    try {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        JSONArray activities = jsonObject.getJSONArray("data");
                        ArrayList<DiscussionEntity> page = new ArrayList<>();
                        for (int i = 0; i < activities.length(); i++) {
                            page.add(Utility.getDiscussionEntity(activities.getJSONObject(i)));
                        }
                        mPage = page;
                        result = "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread; both spinners are hidden and the flags reset whatever the
            // outcome, so the next task pages forward from the current skip.
            mProgressBar.setVisibility(View.GONE);
            mFooterProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            DiscussionAdapter.isLoading = false;
            // On a session mismatch, sends the user to login and closes the host activity.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mActivity);
                getActivity().finish();
            } else if (result.equals("true")) {
                mRecyclerView.setVisibility(View.VISIBLE);
                // ITEM_LIST is replaced by this page rather than extended; an empty page shows the
                // no-content view.
                ITEM_LIST.clear();
                ITEM_LIST.addAll(mPage);
                mDiscussionAdapter.updateEntries(ITEM_LIST);
                if (ITEM_LIST.size() > 0) {
                    hideNoContentView();
                } else {
                    showNoContentView();
                }
            } else if (result.equals("no_internet")) {
                DiscussionFragment.this.showNoInternetView();
            } else {
                Toast.makeText(mActivity, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
