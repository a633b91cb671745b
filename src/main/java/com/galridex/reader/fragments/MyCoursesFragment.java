/*
 * Shows the signed-in user's courses in a grid and sends each tap to the right screen. A
 * background task fetches the list from the server when online and caches the raw JSON in the
 * local database, or reads that cache when offline. The task's result string then selects the
 * grid, an empty-state panel with up to three actions, a login redirect or an error toast. The
 * lifecycle order matters: onCreateView binds the views, onActivityCreated builds the adapter and
 * starts the first load, and onStart/onStop register and unregister the adapter's receivers. After
 * a successful load, stored offline progress and analytics are sent to the server, and the time
 * since the last online sync can raise a warning dialog or one that closes the app.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the adapter's listener, receiving both plain item taps and requests to import a
 * course from a folder the user picks.
 */
public class MyCoursesFragment extends Fragment implements MyCourseListAdapter.OnItemClickListener {
    private Context mContext;
    private RecyclerView mItemsRecyclerView;
    private SessionUtility mPrefs = null;
    public String mType = "courses";
    private MyCourseListAdapter mAdapter;
    /**
     * Static and read in onResume: when it is true and no full reload is requested, only the
     * adapter's list is refreshed.
     */
    public static boolean mDownloading = false;
    /**
     * Static reference to the last attached activity, used as the context for database calls and
     * intents, and cast to HomeActivity for section switches.
     */
    public static Activity mActivity = null;
    /**
     * Kept so that starting a new load can cancel the one still running.
     */
    public LoadMyCourseListTask mLoadMyCourseListTask;
    private TextView mNoContentMessage, mNoContentMessage2, mNoContentMessage3;
    private Button mNoContentButton, mNoContentButton2, mNoContentButton3;
    private LinearLayout mSepratorLayout, mSepratorLayout2;
    private ProgressBar mProgressBar;
    /**
     * The same instance is handed to the adapter. It is replaced only on the main thread in
     * onPostExecute, and it outlives the view, so a recreated view can show it again without
     * reloading.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    /**
     * Public static one-shot flag: when it is set, the next onResume clears it and reloads the
     * list.
     */
    public static boolean sRefreshCourseListFlag = false;
    private ImageView mNoContentIcon;
    /**
     * IDs of courses stored for offline use, parsed from a comma-separated preference and used by
     * the parser and by the progress sync.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    /**
     * Set before the coupon screen opens, so that returning through onResume can reload an empty
     * list.
     */
    private boolean reLoadPage = false;
    /**
     * Same value as Activity.RESULT_OK; onActivityResult compares against it.
     */
    public static final int RESULT_OK = -1;
    /**
     * Course ID remembered between onStartCourseImport and the folder picker's result.
     */
    private String importedCourseId = "";


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        // mActivity changes only when the context is an Activity; otherwise it keeps the
        // previously attached one.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // After the coupon screen, reload only if the list is still empty. The refresh flag below
        // reloads regardless, and a second call cancels the first task.
        if (reLoadPage) {
            reLoadPage = false;
            if (mItemsList.size() == 0) {
                loadCourseListTask();
            }
        }
        // The refresh flag wins; the lighter adapter refresh runs only when no reload is requested
        // and a download is marked as running.
        if (sRefreshCourseListFlag) {
            sRefreshCourseListFlag = false;
            loadCourseListTask();
        } else if (mDownloading) {
            mAdapter.refreshList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mNoContentMessage = (TextView) rootView.findViewById(R.id.no_data_text);
        mNoContentButton = (Button) rootView.findViewById(R.id.no_content_button);
        mNoContentMessage2 = (TextView) rootView.findViewById(R.id.no_data_text2);
        mNoContentButton2 = (Button) rootView.findViewById(R.id.no_content_button2);
        mSepratorLayout = (LinearLayout) rootView.findViewById(R.id.seprator);
        mNoContentIcon = (ImageView) rootView.findViewById(R.id.empty_list_icon);
        mNoContentMessage3 = (TextView) rootView.findViewById(R.id.no_data_text3);
        mNoContentButton3 = (Button) rootView.findViewById(R.id.no_content_button3);
        mSepratorLayout2 = (LinearLayout) rootView.findViewById(R.id.seprator2);

        // The column count comes from a resource, so the grid width can vary by device
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_courses_columns_count_list)));

        // The empty-state widgets start hidden; onPostExecute shows the ones that fit the load
        // result.
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);

        mPrefs = SessionUtility.getInstance(mContext);

        mNoContentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two jobs, chosen by its current label compared
                // case-insensitively. Retry runs only when connected, so a tap offline does
                // nothing. Any other label opens the coupon screen and marks the page for reload.
                if (mNoContentButton.getText().toString().equalsIgnoreCase("TRY AGAIN")) {
                    if (Utility.isInternetConnected(mContext)) {
                        loadCourseListTask();
                    }
                } else {
                    reLoadPage = true;
                    Intent intent = new Intent(mActivity, RedeemCouponActivity.class);
                    startActivity(intent);

                }

            }
        });

        mNoContentButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the organization has a default course URL, the store detail page for it
                // opens. Otherwise the host switches to its Store section, which assumes the host
                // is a HomeActivity.
                String storeUrl = mPrefs.getOrganizationInfoByString("defaultCourseURL");
                if (!storeUrl.isEmpty()) {
                    Intent in = new Intent(getActivity(), StoreCourseDetailActivity.class);
                    in.putExtra("COURSE_WEB_URL", storeUrl);
                    startActivity(in);
                } else {
                    ((HomeActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
                }
            }
        });

        // Switches the host HomeActivity to its Discussions section.
        mNoContentButton3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((HomeActivity) mActivity).selectItemWithInvalidateOptionsMenu("Discussions");
            }
        });

        return rootView;
    }


    /**
     * The adapter is created in onActivityCreated, which runs before onStart, so it exists here.
     * Pushing the retained list refills a recreated grid.
     */
    @Override
    public void onStart() {
        // Register Receiver
        mAdapter.registerReceiver();

        if (mItemsList != null && mItemsList.size() > 0) {
            mAdapter.upDateEntries(mItemsList);
        }
        super.onStart();
    }

    /**
     * Pairs with the receiver registration in onStart.
     */
    @Override
    public void onStop() {
        //unregister Receivers
        mAdapter.unRegisterRecivers();
        super.onStop();
    }

    /**
     * Stops the adapter's image loading before the view hierarchy is discarded.
     */
    @Override
    public void onDestroyView() {
        mAdapter.stopImageLoader();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Permissions are requested with code 1, and only when at least one of the two is not yet
        // granted.
        if (!Utility.hasPermissions(getActivity(), permissions)) {
            ActivityCompat.requestPermissions(getActivity(), permissions, 1);
        }

        getActivity().setTitle(getResources().getString(R.string.MY_COURSE_TAB));
        // The preference holds IDs joined by commas; the split drops whitespace around each comma,
        // so "12, 34 ,56" gives ["12","34","56"]. Arrays.asList returns a fixed-size list. An
        // empty preference leaves the list empty instead of holding one blank ID.
        if(!mPrefs.getDownloadedCoursesIdList().isEmpty()){
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        // The adapter receives the same list object, so later changes to mItemsList followed by
        // upDateEntries reach the grid.
        mAdapter = new MyCourseListAdapter(MyCoursesFragment.this, mContext, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);
        // Only a fresh fragment loads here; a retained non-empty list is reused as is.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
        Utility.showEmailVerificationPopUp(mContext);

        // Logs a level-start analytics event naming this screen.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "My Course Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }


    /**
     * cancel(true) on an AsyncTask keeps its onPostExecute from running, so only the newest task
     * writes mItemsList and the views. execute uses AsyncTask's default serial executor.
     */
    private void loadCourseListTask() {
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute("");
    }

    public class LoadMyCourseListTask extends AsyncTask<String, String, String> {
        /**
         * Outcome read by onPostExecute: "true", "no_data", "false" or the exact auth-mismatch
         * text.
         */
        String result = "";
        /**
         * Number of active learners, fetched only when the online list comes back empty and shown
         * in the third empty-state message.
         */
        int learnerCount = 0;
        // The list is filled here in the background and handed to mItemsList, which the adapter
        // reads, on the main thread.
        ArrayList<BookEntity> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts as a copy of the current list, so if parsing never clears it the previous
            // entries are kept.
            loaded = new ArrayList<>(mItemsList);
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if (Utility.isInternetConnected(mContext)) {

                // The request replaces this object. If the request throws, this initial object
                // stays and is judged by the status checks below.
                ServiceResponse resp = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                // Asks for the courses type with an empty query object, category level 1, no
                // vertical filters, up to 500 entries from offset 0, API version 5.
                params.put("type", "courses");
                params.put("queryData", new JSONObject().toString());
                params.put("categoryLevel", "1");
                params.put("isVerticalFilters", "false");
                params.put("limit", "500");
                params.put("skip", "0");
                params.put("apiVersion", "5");
                try {
                    resp = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    result = "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "false";
                }

                if (resp == null) {
                    // HTTP 503: ApiClient has opened the maintenance screen.
                    result = "false";
                } else if (resp.getResponse().equals("Auth token do not match")) {
                    // This exact body text makes onPostExecute send the user to login.
                    result = "Auth token do not match";
                } else if (resp.getStatusCode() == 200) {
                    // Parsing fills loaded. The raw JSON is cached only when at least one course
                    // was parsed, so an empty answer never overwrites the stored copy.
                    parseResponse(resp.getResponse());
                    ApplicationLevel application = ApplicationLevel.getInstance();
                    if (loaded.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(application.getUserId_2(), mActivity, resp.getResponse());
                        result = "true";
                    } else {
                        // Empty list: the cleared params map is reused to ask for the
                        // organization's active user count. Failures are only logged and leave
                        // learnerCount at 0, and the result is "no_data" either way.
                        params.clear();
                        try {
                            resp = ApiClient.doGetRequest("organizations/" + application.getOrgId() + "/activeUsers/count", params, true);
                            if (resp.getStatusCode() == 200) {
                                String count = resp.getResponse();
                                // The body is read as an object with an integer "count" field.
                                learnerCount = new JSONObject(count).getInt("count");
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {
                // Offline: the cached JSON for this user is read from the local database.
                result = GalridexDbUtility.getMyCoursesJsonFromDb(ApplicationLevel.getInstance().getUserId_2(), mActivity).trim();

                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(result);
                }

                // The outcome depends only on the size of loaded, so the "no_data" set above is
                // overwritten. With an empty cache, loaded still holds the onPreExecute copy, so a
                // previously shown list reports "true".
                if (loaded.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }


        @Override
        protected void onPostExecute(String s) {
            // The list is replaced before the isAdded check, so a detached fragment still keeps
            // the new data, and the next onStart pushes it to the adapter.
            mItemsList.clear();
            mItemsList.addAll(loaded);
            mProgressBar.setVisibility(View.GONE);

            // Once detached, the resource and activity calls below would fail, so the view updates
            // stop here.
            if (!isAdded()) {
                return;
            }

            if (result.equals("Auth token do not match")) {
                // The task marks itself cancelled, opens the login screen and finishes the host
                // activity.
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else {
                if (result.equals("true")) {
                    // Success: the grid is shown and every empty-state widget from all three
                    // panels is hidden.
                    updateData();
                    mItemsRecyclerView.setVisibility(View.VISIBLE);
                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    mNoContentButton3.setVisibility(View.GONE);
                    mNoContentMessage3.setVisibility(View.GONE);
                    mSepratorLayout2.setVisibility(View.GONE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    mNoContentButton.setVisibility(View.GONE);
                    // The sync time is refreshed only online; offline, the stored time keeps
                    // ageing.
                    if (Utility.isInternetConnected(mContext)) {
                        mPrefs.saveCourseSyncTime();
                    }
                    String outOfSyncTime = mPrefs.getCourseSyncTime();
                    if (!outOfSyncTime.isEmpty()) {
                        // Example: daysWithoutOnline "30" gives a forced limit of 30 and a
                        // flexible one of 25. A last sync 27 full days ago shows the flexible
                        // dialog, 31 days shows the forced one, and 25 or fewer shows nothing.
                        // toDays truncates, so 30.9 days counts as 30.
                        long courseSyncTime = Long.parseLong(outOfSyncTime);
                        long currentTime = System.currentTimeMillis();
                        long timeDiff = currentTime - courseSyncTime;
                        long timeDiff_fullDays = TimeUnit.MILLISECONDS.toDays((long) timeDiff);

                        int daysLeftForcedDialog = 0;
                        String DAYS_WITHOUT_ONLINE = mPrefs.getOrganizationInfoByString("daysWithoutOnline");
                        if (!DAYS_WITHOUT_ONLINE.isEmpty()) {
                            daysLeftForcedDialog = Integer.parseInt(DAYS_WITHOUT_ONLINE);
                        }
                        // With a limit below 5 the flexible threshold is negative. For a limit of
                        // 3 it is -2, so even 0 elapsed days shows the flexible dialog.
                        int daysLeftFlexibleDialog = daysLeftForcedDialog - 5;

                        // A missing or zero daysWithoutOnline setting turns off both dialogs.
                        if (daysLeftForcedDialog != 0) {
                            if (timeDiff_fullDays > daysLeftForcedDialog) {
                                showForcedDialog(getString(R.string.days_without_login_forced_msg));
                            } else if (timeDiff_fullDays > daysLeftFlexibleDialog) {
                                showFlexibleDialog(getString(R.string.days_without_login_flexible_msg));
                            }
                        }
                    }

                } else if (result.equals("no_data")) {
                    mItemsRecyclerView.setVisibility(View.GONE);

                    // No courses: the first button is labelled for access codes, and its listener
                    // treats any label other than the retry text as "open coupon screen".
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                    mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                    mNoContentButton.setText(getString(R.string.apply_access_code));

                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);

                    // The store panel appears only on a course platform or when the organization
                    // enables store courses. The discussion panel also needs the package name
                    // resource to contain a specific token.
                    if (mPrefs.isCoursePlatform() || mPrefs.getBooleanFromOrgByTag("storeCourses")) {
                        mNoContentButton2.setText(getString(R.string.go_to_store));
                        mNoContentMessage2.setText(getResources().getString(R.string.no_course_message2));
                        mNoContentButton2.setVisibility(View.VISIBLE);
                        mNoContentMessage2.setVisibility(View.VISIBLE);
                        mSepratorLayout.setVisibility(View.VISIBLE);

                        if (getResources().getString(R.string.packageName).contains("suraasa")) {
                            // The message is formatted with learnerCount, which is 0 when the
                            // count was not fetched or failed.
                            mNoContentMessage3.setText(getString(R.string.discuss_with_learners_msg, learnerCount));
                            mNoContentButton3.setVisibility(View.VISIBLE);
                            mNoContentMessage3.setVisibility(View.VISIBLE);
                            mSepratorLayout2.setVisibility(View.VISIBLE);
                        } else {
                            mNoContentButton3.setVisibility(View.GONE);
                            mNoContentMessage3.setVisibility(View.GONE);
                            mSepratorLayout2.setVisibility(View.GONE);
                        }
                    } else {
                        mNoContentButton2.setVisibility(View.GONE);
                        mNoContentMessage2.setVisibility(View.GONE);
                        mSepratorLayout.setVisibility(View.GONE);
                    }

                } else if (result.equals("no_internet")) {
                    // The retry label set here makes the first button's listener run a reload
                    // instead of opening the coupon screen.
                    mItemsRecyclerView.setVisibility(View.GONE);

                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    mNoContentMessage.setText(getString(R.string.no_internet_connection2));
                    mNoContentButton.setText(getString(R.string.try_again));

                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);

                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    mNoContentButton3.setVisibility(View.GONE);
                    mNoContentMessage3.setVisibility(View.GONE);
                    mSepratorLayout2.setVisibility(View.GONE);
                } else {
                    // Any other result, including "false", shows a generic error toast and leaves
                    // the current views as they were.
                    Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Parse Main Response, extract Course Data into the items list
         *
         * @param strResponse response json
         */
        private void parseResponse(String strResponse) {
            try {

                // Get Response Json Object
                JSONObject jObj = new JSONObject(strResponse);
                // Get Data Json object
                JSONObject dataJsonObj = jObj.getJSONObject("data");
                // Get Data Json Array
                JSONArray dataJsonArry = dataJsonObj.getJSONArray("data");
                // loaded is cleared only after both "data" levels are found, so a malformed body
                // keeps the previous copy. An exception partway through the loop keeps the entries
                // parsed so far.
                loaded.clear();
                for (int i = 0; i < dataJsonArry.length(); i++) {
                    // Each array entry is turned into a BookEntity by Utility.getMyCourse, which
                    // also receives the settings and the offline course IDs.
                    loaded.add(Utility.getMyCourse(mPrefs, dataJsonArry.getJSONObject(i), downloadedCoursesIdList));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called only after a load that produced "true". It shows the list and then sends stored
     * offline data to the server.
     */
    private void updateData() {
        mAdapter.upDateEntries(mItemsList);
        // Progress is synced per offline course, only when online and only for courses with a
        // stored report.
        if (downloadedCoursesIdList.size() > 0 && Utility.isInternetConnected(mContext)) {
            for (String courseId : downloadedCoursesIdList) {
                JSONObject courseReportJson = mPrefs.getCourseReportJsonObjByCourseId(courseId);
                if (courseReportJson != null) {
                    Utility.syncOfflineCourseProgress(courseReportJson, courseId, mContext);
                }
            }
        }

        if (Utility.isInternetConnected(mActivity)) {
            String courseAnalyticsJson = mPrefs.getCourseAnalyticsJson();
            // Analytics are sent only when the stored text is non-empty and does not start with
            // "["; the sync task parses it as a JSON object.
            if (!courseAnalyticsJson.isEmpty() && !courseAnalyticsJson.startsWith("[")) {
                syncCourseAnalyticsInBackground(courseAnalyticsJson);
            }
        }
    }

    @Override
    public void onItemClick(final BookEntity item) {
        // Package entries open the package screen with their ID and title, before any availability
        // or expiry check.
        if (item.getCourseType().equalsIgnoreCase("package")) {
            Intent intent = new Intent(mContext, MyPackageCoursesActivity.class);
            intent.putExtra("PACKAGE_ID", item.getBookId());
            intent.putExtra("PACKAGE_TITLE", item.getTitle());
            mContext.startActivity(intent);
        } else {
            if (!item.isAvailableOnAndroid()) {
                Toast.makeText(mContext, getString(R.string.course_not_available_on_device_alert), Toast.LENGTH_SHORT).show();
            } else {
                String noInternetConn = getString(R.string.no_internet_connection);
                // An entry counts as expired when its subject equals the localized "expired"
                // string.
                if (item.getSubject().equals(getString(R.string.expired))) {
                    // An expired course that cannot be bought again only gets a toast. Otherwise a
                    // dialog offers the store page built from the course's web URL ID.
                    if (!item.isAvailableForMarket()) {
                        Toast.makeText(mContext, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(mContext)
                                .setTitle(item.getTitle())
                                .setMessage(getString(R.string.course_validity_expired_msg))
                                .setCancelable(true)
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.go_to_store), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        if (!item.getWebUrlId().isEmpty()) {
                                            Intent in = new Intent(getActivity(), StoreCourseDetailActivity.class);
                                            in.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                                            startActivity(in);
                                        } else {
                                            showToast(getResources().getString(R.string.error_message));
                                        }

                                    }
                                })
                                .show();
                    }

                } else {
                    String packageName = getResources().getString(R.string.packageName);
                    // "normal" is checked first, even in the special package builds. Online it
                    // always opens; offline it opens only if the table of contents exists at
                    // basePath/userId/bookId/course_toc.json, for example
                    // base/u1/c9/course_toc.json.
                    if (item.getCourseType().equalsIgnoreCase("normal")) {
                        if (Utility.isInternetConnected(getActivity())) {
                            startCourseActivity(item, false);
                        } else {
                            String basePath = mPrefs.getDownloadedBooksBasePath("normal");
                            if (basePath.length() > 0) {
                                String courseFilePath = basePath + File.separator +
                                        ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() +
                                        File.separator + "course_toc.json";
                                File CourseJsonFIle = new File(courseFilePath);
                                if (CourseJsonFIle.exists()) {
                                    startCourseActivity(item, false);
                                } else {
                                    showToast(noInternetConn);
                                }
                            } else {
                                showToast(noInternetConn);
                            }
                        }
                    } else if (item.getCourseType().equalsIgnoreCase("gamified") || packageName.contains("suraasa")) {
                        // Gamified courses, or any non-normal course in one special build, open
                        // directly as not downloaded when the local course_toc.json exists.
                        // Otherwise the adapter's downloaded flag sets IS_DOWNLOADED.
                        String basePath = mPrefs.getDownloadedBooksBasePath("gamified");
                        if (basePath.length() > 0) {
                            String courseFilePath = basePath + File.separator +
                                    ApplicationLevel.getInstance().getUserId_2() + File.separator + item.getBookId() +
                                    File.separator + "course_toc.json";
                            File CourseJsonFIle = new File(courseFilePath);
                            if (CourseJsonFIle.exists()) {
                                startCourseActivity(item, false);
                                return;
                            }
                        }
                        if (mAdapter.isCourseDownloaded(item.getBookId())) {
                            startCourseActivity(item, true);
                        } else {
                            startCourseActivity(item, false);
                        }

                    } else if (item.getCourseType().equalsIgnoreCase("sdcard") || packageName.contains("idams")) {
                        // Order: downloaded courses open; downloadable ones go to the adapter's
                        // handler when online or show an activation alert offline; any others get
                        // a not-downloadable alert.
                        if (mAdapter.isCourseDownloaded(item.getBookId())) {
                            startCourseActivity(item, true);
                        } else if (mAdapter.isCourseDownloadable(item.getBookId())) {
                            if (Utility.isInternetConnected(mContext)) {
                                mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                            } else {
                                mAdapter.showCourseActivationAlertMessage();
                            }
                        } else {
                            mAdapter.showCourseNotDownloadableAlert();
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onStartCourseImport(BookEntity item) {
        // The course ID is stored for onActivityResult, and the system folder picker opens with
        // request code 42.
        importedCourseId = item.getBookId();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        startActivityForResult(intent, 42);
    }

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Any OK result while the adapter exists is treated as a picked folder tree. The
        // persistable read and write grant keeps access to that folder across restarts, and the
        // adapter then imports it for the stored course ID.
        if (resultCode == RESULT_OK && mAdapter != null) {
            // Get the URI of the selected directory
            Uri treeUri = resultData.getData();
            mContext.grantUriPermission(mContext.getPackageName(), treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mAdapter.processImportedCourse2(treeUri, importedCourseId);
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * For content URIs, returns the "_data" column of the first row. It returns null when there is
     * no row, the column is absent or the query throws, since exceptions are swallowed. File URIs
     * return their path, and any other scheme returns null.
     */
    public static String getPath(final Context context, final Uri uri) throws URISyntaxException {

        String selection = null;
        String[] selectionArgs = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    /**
     * COURSE_TYPE is forced to "gamified" or "sdcard" when the package name resource contains one
     * of two tokens; otherwise the item's own type is sent. IS_SAMPLE is always false here.
     */
    private void startCourseActivity(final BookEntity item, boolean isDownloaded) {
        String packageName = getResources().getString(R.string.packageName);
        Intent intent = new Intent(getActivity(), CourseTocActivity.class);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("COURSE_ID", item.getBookId());
        if (packageName.contains("suraasa")) {
            intent.putExtra("COURSE_TYPE", "gamified");
        } else if (packageName.contains("idams")) {
            intent.putExtra("COURSE_TYPE", "sdcard");
        } else {
            intent.putExtra("COURSE_TYPE", item.getCourseType());
        }
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(intent);
    }

    /**
     * Runs on the thread pool, so it does not queue behind list loads on the serial executor.
     * Stored analytics are cleared only on a 200 response; otherwise they stay for the next
     * successful load.
     */
    private void syncCourseAnalyticsInBackground(final String data) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray jsonArray = Utility.toJSONArray(jsonObject);
                    params.put("data", jsonArray.toString());
                    ServiceResponse resp = ApiClient.doPostRequest("courses/offline/sync", params);
                    if (resp != null && resp.getStatusCode() == 200) {
                        mPrefs.clearCourseAnalyticsData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Cannot be dismissed by back or outside taps. OK finishes the host activity and brings up the
     * device home screen.
     */
    private void showForcedDialog(String msg) {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        getActivity().finish();
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                })
                .show();
    }

    /**
     * Cancelable, and OK only dismisses it, so the user can keep using the list.
     */
    private void showFlexibleDialog(String msg) {
        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.time_error_label))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
