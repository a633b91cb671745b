/*
 * Shows a course's table of contents in a tabbed pager and reloads it when course progress may
 * have changed. onCreate works out the course id, type and storage location from the intent extras
 * or from a VIEW deep link, then starts LoadCourseDetailTask. That task fills the shared
 * mCourseTocItems list on a background thread from one of four sources: preview JSON in the
 * intent, the decrypted local package, the server, or a cached toc file. Its onPostExecute then
 * builds a new CourseHomePagerAdapter, whose fragments get the parsed list and report figures as
 * arguments. A local "OPEN_COURSE_ITEM" broadcast either switches to the discussion tab or is
 * handed to the registered CourseListener.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.fragments.CourseTocFragment2;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseTocActivity extends AppCompatActivity {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It turns an item's dripDays into an offset
     * from startDate when scheduling is enrollment-based.
     */
    private static final long DAY_IN_MILLIS = 86400000L;

    private Toolbar mToolbar;
    private SessionUtility mPrefs;
    private String mCourseID = "";
    /**
     * File name for the cached server toc response, written under <base>/<userId>/<courseId>/. It
     * is read back when the device is offline.
     */
    public static final String COURSE_TOC_JSON = "course_toc.json";
    private String mCourseTitle = "";
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Parsed top-level toc entries, each of which may carry one level of children. doInBackground
     * locks on this list, and every parse clears it before refilling. The case-0 fragment receives
     * it through its arguments.
     */
    private ArrayList<CourseTocEntity> mCourseTocItems = new ArrayList<>();
    private boolean isDownloaded;
    private boolean isItemDownloadable;
    private ProgressBar mProgressBar;
    /**
     * Must be set through setListener before any non-discussion OPEN_COURSE_ITEM broadcast
     * arrives, because the receiver calls it directly.
     */
    private CourseListener listener;
    private boolean isCompleted = false;
    private String mTotalTimeSpent;
    private int mCourseProgress = 0;
    private String mCourseCredits;
    private int mPreCoursePercentage = 0;
    private int mPostCoursePercentage = 0;
    /**
     * The load task that is currently running, kept so loadCourseDetailTask and onDestroy can
     * cancel it.
     */
    private LoadCourseDetailTask mLoadCourseDetailTask;
    private String mCourseType;
    /**
     * Cache of per-item download statuses, keyed by item id and read from coursetoc.json. Once it
     * is loaded, ids found in it are answered without touching the disk.
     */
    private JSONObject tocJsonObj;
    /**
     * This class only reads and clears this flag, and public access lets other code raise it. When
     * it is set, returning to the first tab triggers one reload.
     */
    public static boolean sRefreshItemAfterDiscussion;
    private boolean isControlledFlowEnabled;
    /**
     * Read in onResume: when it is set and controlled flow is on, the toc is reloaded once. This
     * class only clears it.
     */
    public static boolean sRefreshItemFlag;
    private CourseHomePagerAdapter mPagerAdapter;
    private String mCoursePath = "";
    private DocumentFile mCourseFile;
    private boolean isDiscussionEnabled;
    private String mDiscussionCircleId = "";
    private ApplicationLevel mApp;
    /**
     * Discussion mode passed to DiscussionFragment. A broadcast whose action contains "discussion"
     * replaces it.
     */
    private String mDiscussionType = "startdiscussion";
    private String mCurrentItemId = "";
    private CourseDecryptManager mDecryptManager;
    private boolean isAnalyticsSessionStarted = false;
    private boolean isSample = false;
    private String mSampleSections;
    private boolean isContentScheduling = false;
    /**
     * Server time in milliseconds, used as "now" when deciding whether a scheduled item is still
     * locked.
     */
    private long nowDate;
    /**
     * Millisecond start point of the report, used as the base for enrollment-wise drip offsets.
     */
    private long startDate;
    /**
     * Either "fixedDates" or "enrollmentWise" in the comparisons below. It is read only while
     * isContentScheduling is true.
     */
    private String mContentSchedulingType;

    /**
     * Reflects the most recent parse, so it stays false until a load has read the scheduling flag.
     */
    public boolean isContentScheduling() {
        return isContentScheduling;
    }

    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for opening a toc item. isEnabled carries the broadcast's ENABLE_NEXT_ITEM extra,
     * which defaults to false.
     */
    public interface CourseListener {
        public void openCourseItem(String itemId, String action, boolean isEnabled);
    }

    /**
     * Order matters here: the course id and type must be known before the path is resolved, the
     * path must be known before the load task starts, and the receiver is registered before
     * loading so no item broadcast is missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mPrefs = SessionUtility.getInstance(this);
        isDiscussionEnabled = mPrefs.getBooleanFromOrgByTag("discussion-courses");
        mApp = ApplicationLevel.getInstance();
        boolean isDeepLink = false;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras come from in-app navigation. With no extras, the only other source handled is a
        // VIEW intent carrying a data string.
        if (extras != null) {
            mCourseID = extras.getString("COURSE_ID");
            mCourseTitle = extras.getString("TITLE");
            isDownloaded = extras.getBoolean("IS_DOWNLOADED", false);
            isItemDownloadable = extras.getBoolean("IS_ITEM_DOWNLOADABLE");
            isSample = extras.getBoolean("IS_SAMPLE", false);
            mCourseType = extras.getString("COURSE_TYPE");
            if (isSample)
                mSampleSections = extras.getString("SAMPLE_SECTIONS");
        } else {
            String action = intent.getAction();
            String data = intent.getDataString();
            // A deep link is always treated as a downloaded gamified course. When the data does
            // not end in ".spk", its last path segment is passed to
            // Utility.getBookPathFromDownloadManager to get a path. The course id is the final
            // segment with ".spk" removed, so ".../abc123.spk" gives "abc123".
            if (Intent.ACTION_VIEW.equals(action) && data != null && data.length() > 0) {
                isDownloaded = true;
                mCourseType = "gamified";
                isDeepLink = true;
                if (!data.endsWith(".spk")) {
                    data = data.substring(data.lastIndexOf("/") + 1, data.length());
                    data = Utility.getBookPathFromDownloadManager(this, data);
                }
                mCourseID = data.substring(data.lastIndexOf("/") + 1, data.length()).replace(".spk", "");
            }
        }
        // A base path starting with "content" is handled as a document tree URI through
        // DocumentFile. Any other base path is handled as a plain file-system directory.
        if (isDownloaded) {
            String coursesBasePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
            if (!coursesBasePath.startsWith("content")) {
                mCoursePath = coursesBasePath + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
                File f = new File(mCoursePath);
                // When no folder exactly matches the id, the first child of the user folder whose
                // name contains the id is taken. For example, "abc123_v2" matches "abc123".
                // listFiles has no fixed order, so with several matches the one chosen is not
                // fixed.
                if (!f.exists()) {
                    File courseFolder = new File(coursesBasePath + File.separator + mApp.getUserId_2());
                    File[] children = courseFolder.listFiles();
                    if (children != null)
                        for (File fileName : children) {
                            if (fileName.getName().contains(mCourseID)) {
                                mCoursePath = coursesBasePath + File.separator + mApp.getUserId_2() + File.separator + fileName.getName();
                                break;
                            }
                        }
                }
            } else {
                mCoursePath = coursesBasePath;
                // The same lookup for a document tree: first an exact name, then the first child
                // whose name contains the course id. mCourseFile stays null if nothing matches.
                DocumentFile pickedDir = DocumentFile.fromTreeUri(this, Uri.parse(coursesBasePath));
                mCourseFile = pickedDir.findFile(mCourseID);
                if (mCourseFile == null) {
                    DocumentFile[] childs = pickedDir.listFiles();
                    if (childs != null)
                        for (DocumentFile file : childs) {
                            if (file.getName().contains(mCourseID)) {
                                mCourseFile = pickedDir.findFile(file.getName());
                                break;
                            }
                        }
                }
            }
            // A deep link to a course that is not on disk sends the user to the home screen's "My
            // Courses" tab with a fresh task. The method returns so that no receiver is registered
            // and no load starts.
            if (isDeepLink) {
                if (!new File(mCoursePath).exists()) {
                    Intent i = new Intent(this, HomeActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("GO_TO_TAB", "My Courses");
                    finish();
                    startActivity(i);
                    return;
                }
            }
        } else {
            // The path is still built for a course that is not downloaded, because the first tab's
            // fragment receives COURSE_PATH either way.
            mCoursePath = mPrefs.getDownloadedBooksBasePath(mCourseType) + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
        }
        // Controlled flow decides whether completed and enabled come from the report or are forced
        // to not-completed and enabled. It is on for gamified courses or when the org flag is set.
        if (Utility.isGamifiedCourse(mCourseType) || mPrefs.getBooleanFromOrgByTag("course-controlled-flow"))
            isControlledFlowEnabled = true;
        else
            isControlledFlowEnabled = false;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCourseTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // Paired with the unregister in onDestroy. Removing either side would leak the receiver or
        // stop item broadcasts from reaching this screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCourseReceiver,
                new IntentFilter("OPEN_COURSE_ITEM"));
        loadCourseDetailTask();
        // The one-time guide is skipped for SD-card courses, courses with discussion enabled, and
        // samples.
        if (!Utility.isSdCardBasedCourse(mCourseType) && !isDiscussionEnabled && !isSample) {
            showCourseGuide();
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reloads only when the user comes back to the first tab after the discussion flag
                // was raised. The flag is cleared first so the reload happens once.
                if (position == 0 && sRefreshItemAfterDiscussion) {
                    sRefreshItemAfterDiscussion = false;
                    loadCourseDetailTask();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Logs a LEVEL_START event each time the screen is created, including after a rotation.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Course toc Screen");

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    /**
     * The guide opens only while the stored flag is true. The flag is set to false before the
     * guide starts, so it appears once per stored flag.
     */
    private void showCourseGuide() {
        if (mPrefs.isUserGuideShownOnCoursePlayer()) {
            mPrefs.updateUserGuideFlagForCoursePlayer(false);
            startActivity(new Intent(this, CourseGuideActivity.class));
        }
    }

    /**
     * Shows when a locked item unlocks, formatted "yyyy-MM-dd HH:mm". Fixed-date courses use the
     * item's own drip date. Otherwise the date is startDate plus dripDays whole days: with
     * startDate 1,000,000,000,000 and dripDays 3 it is 1,000,259,200,000. It relies on
     * mContentSchedulingType having been set by a load with scheduling on.
     */
    public void showContentSchedulingToast(CourseTocEntity item) {
        String dripDate;
        if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
            dripDate = Utility.getDateFromTimeInMillies(item.getDripdate(), "yyyy-MM-dd HH:mm");

        } else {
            long milis = this.startDate + (DAY_IN_MILLIS * item.getDripDays());
            dripDate = Utility.getDateFromTimeInMillies(milis, "yyyy-MM-dd HH:mm");
        }
        Toast.makeText(this, getString(R.string.content_scheuling_toast, dripDate), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared even when offline, so a refresh requested while offline is dropped
        // rather than retried on a later resume.
        if (isControlledFlowEnabled) {
            if (sRefreshItemFlag) {
                sRefreshItemFlag = false;
                if (Utility.isInternetConnected(this))
                    loadCourseDetailTask();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the offline analytics session once per activity instance, and only when a title
        // is already known. When the title arrives later from parsing, parseResponse starts the
        // session instead, and isAnalyticsSessionStarted keeps the two from both firing.
        if (!Utility.isInternetConnected(this)) {
            if (!isSample && mCourseTitle != null && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                isAnalyticsSessionStarted = true;
                mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Cancels any running task before starting a new one. cancel(true) interrupts the old thread
     * but cannot break into its synchronized block, so the new task waits on the list lock until
     * the old one finishes. A cancelled task's onPostExecute is not called by AsyncTask, so only
     * the newest task rebuilds the pager.
     */
    private void loadCourseDetailTask() {
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
            mLoadCourseDetailTask = null;
        }
        mLoadCourseDetailTask = new LoadCourseDetailTask();
        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks. The lock on
        // mCourseTocItems is what keeps two loads from filling the list at once.
        mLoadCourseDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Each load uses a fresh instance, so completedItemCount and result start at 0 and "". result
     * ends as "true", "false", "no_internet", the auth-mismatch text, or "" when parsing or
     * decryption failed. Any value but the first three shows the generic error toast.
     */
    public class LoadCourseDetailTask extends AsyncTask<String, String, String> {
        /**
         * Raised by the getCourseTocItems variants that read the report, once for each item found
         * completed.
         */
        int completedItemCount = 0;
        String result = "";
        /**
         * Live test id mapped to its status string. It is filled only when the response has
         * "livetests" and is applied to items by id.
         */
        private Map<String, String> mCurrentlyLiveTests;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hidden again in onPostExecute, whatever the outcome.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Every source below clears and refills mCourseTocItems, so the whole choice runs
            // under the list's lock.
            synchronized (mCourseTocItems) {
            // Sources in priority order: preview data for samples, the local encrypted package for
            // downloads, the server when online, and the cached toc file when offline.
            if (isSample) {
                try {
                    parsePreviewData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isDownloaded) {
                // SD-card courses are opened through the DocumentFile found in onCreate. Other
                // downloads are opened through the resolved file path.
                if (mCourseType.equalsIgnoreCase("sdcard")){
                    mDecryptManager = CourseDecryptManager.getInstance(CourseTocActivity.this, mCourseID, mCourseFile);
                }else{
                    mDecryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
                }

                try {
                    // Any of the exceptions below leaves result as "", which onPostExecute reports
                    // with the generic error toast.
                    String jsonData = mDecryptManager.getJsonById(mCourseID);
                    parseOfflineResponse(jsonData);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                }
            } else {
                String coursesBasePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
                if (Utility.isInternetConnected(CourseTocActivity.this)) {
                    // Starts as an empty body with the null status code, so the checks below still
                    // have an object to read when the request throws.
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    Map<String, String> requestParams = new HashMap<String, String>();
                    try {
                        // GET courses/<courseId>/get with no query parameters. The third argument
                        // is passed through to ApiClient as true.
                        response = ApiClient.doGetRequest("courses/" + mCourseID + "/get", requestParams, true);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        result = "false";
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = "false";
                    }
                    // This exact body text signals a rejected session. onPostExecute sends the
                    // user to login and closes this screen.
                    if (response.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";

                    } else {
                        if (response.getStatusCode() == 200) {
                            // The raw body is cached before it is parsed, and only for
                            // individual-item-download courses or builds whose package name
                            // contains one specific marker. The offline branch reads the cache
                            // back under the same condition.
                            if (coursesBasePath.length() > 0) {
                                if (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa")) {
                                    try {
                                        saveCourseTocJson(response.getResponse(), coursesBasePath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            parseResponse(response.getResponse());
                        } else {
                            result = "false";
                        }
                    }
                } else {
                    // Offline, with the caching condition met, the saved toc is parsed as if it
                    // came from the server. If the file is missing, result stays "" and the
                    // generic error toast appears, not the no-internet one.
                    if (coursesBasePath.length() > 0
                            && (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa"))) {
                        String tocPath = coursesBasePath + File.separator + mApp.getUserId_2()
                                + File.separator + mCourseID + File.separator + COURSE_TOC_JSON;
                        File toc = new File(tocPath);
                        if (toc.exists()) {
                            try {
                                FileInputStream is = new FileInputStream(toc);
                                byte[] buffer;
                                try {
                                    buffer = IOUtils.toByteArray(is);
                                } finally {
                                    is.close();
                                }
                                // Decoded as UTF-8 before it is handed to the same parser used for
                                // the server response.
                                String response = new String(buffer, "UTF-8");
                                parseResponse(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Shown as the no-internet toast. It is reached only when no cached toc
                        // can apply to this course.
                        result = "no_internet";
                    }

                }
            }
            // The same string is also kept in the result field, which onPostExecute checks for the
            // auth case.
            return result;
            }
        }

        @Override
        protected void onPostExecute(String status) {
            mProgressBar.setVisibility(View.GONE);
            // The auth check reads the field rather than the returned status. For a normal finish
            // the two hold the same value.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseTocActivity.this);
                finish();
            } else {
                // A new adapter is built on every successful load, so each tab's fragment is
                // recreated with the latest list and report figures.
                if (status.equals("true")) {
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setTitle(mCourseTitle);
                    if (mPagerAdapter != null)
                        mPagerAdapter = null;
                    mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager());
                    mViewPager.setAdapter(mPagerAdapter);
                    mTabLayout.setupWithViewPager(mViewPager);
                } else if (status.equals("no_internet")) {
                    Toast.makeText(CourseTocActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CourseTocActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }


        /**
         * Builds the toc from the COURSE_TOC_ITEMS JSON array passed in the intent. It reads two
         * levels only: the children's own "items" are ignored. Items get no report data, so each
         * is enabled and not completed. result becomes "true" only if the whole array parsed.
         */
        private void parsePreviewData() throws JSONException {
            Intent intent = getIntent();
            String data = intent.getStringExtra("COURSE_TOC_ITEMS");
            JSONArray itemsArray = new JSONArray(data);
            mCourseTocItems.clear();
            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject itemObj = itemsArray.getJSONObject(i);
                CourseTocEntity item = getCourseTocItems(itemObj, 0);
                if (itemObj.has("items")) {
                    if (itemObj.get("items") instanceof JSONArray) {
                        JSONArray subItemsArray = itemObj.getJSONArray("items");
                        ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                        for (int k = 0; k < subItemsArray.length(); k++) {
                            CourseTocEntity subItem = getCourseTocItems(subItemsArray.getJSONObject(k), 1);
                            subItem.setSubItem(true);
                            subItems.add(subItem);
                        }
                        item.addChildren(subItems);
                    }
                }
                mCourseTocItems.add(item);
            }
            result = "true";

        }


        /**
         * Parses the server or cached toc along with its report. It fills live test statuses, a
         * fallback title, credits (default "0.5"), the first discussion circle id, scheduling
         * fields and the summary figures, then rebuilds mCourseTocItems. Any JSONException leaves
         * result as "", which shows the error toast.
         */
        private void parseResponse(String data) {
            try {
                JSONObject response = new JSONObject(data);

                if (response.has("livetests")) {
                    mCurrentlyLiveTests = new HashMap<>();
                    JSONObject liveTestsJsonObj = response.getJSONObject("livetests");
                    Iterator<String> liveTestKeys = liveTestsJsonObj.keys();
                    while (liveTestKeys.hasNext()) {
                        String liveTestId = liveTestKeys.next();
                        mCurrentlyLiveTests.put(liveTestId, liveTestsJsonObj.getJSONObject(liveTestId).getString("status"));
                    }
                }
                // The title is taken from the response only when no title came with the intent.
                // That is also the one point where an offline analytics session can start after
                // onStart has passed.
                if (mCourseTitle.isEmpty()) {
                    mCourseTitle = response.getJSONObject("galridex:resource").getString("galridex:title");
                    if (!Utility.isInternetConnected(CourseTocActivity.this)) {
                        if (!isSample && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                            isAnalyticsSessionStarted = true;
                            mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
                        }
                    }
                }
                JSONArray itemsArray = response.getJSONObject("galridex:resource").getJSONArray("galridex:items");
                mCourseCredits = response.getJSONObject("galridex:resource").optString("galridex:courseCredits", "0.5");
                if (response.has("discussionCircles")) {
                    if (response.getJSONArray("discussionCircles").length() > 0)
                        mDiscussionCircleId = response.getJSONArray("discussionCircles").getString(0);
                }
                JSONObject reportObj = null;
                // Downloaded courses use the report stored in preferences, and its first
                // discussion circle overrides the one from the response. Other courses use the
                // response's own "reports" object.
                if (isDownloaded) {
                    reportObj = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                    if (reportObj != null) {
                        if (reportObj.has("discussionCircles")) {
                            if (reportObj.getJSONArray("discussionCircles").length() > 0)
                                mDiscussionCircleId = reportObj.getJSONArray("discussionCircles").getString(0);
                        }
                    }
                } else {
                    reportObj = response.getJSONObject("reports");
                }
                // Without a report nothing is parsed, and the load ends as "false".
                if (reportObj == null) {
                    result = "false";
                    return;
                }


                // Scheduling fields are read only when the flag is on, so nowDate, startDate and
                // the type keep older values otherwise. startDate is always read from the
                // response's "reports", even for downloaded courses.
                isContentScheduling = response.getJSONObject("galridex:resource").optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = response.getJSONObject("galridex:resource").optString("galridex:contentSchedulingType", null);
                    nowDate = response.optLong("nowDate", 0);
                    startDate = response.getJSONObject("reports").optLong("startDate", 0);
                }


                isCompleted = reportObj.optBoolean("completed", false);
                mPreCoursePercentage = reportObj.optInt("preCoursePercent", 0);
                mPostCoursePercentage = reportObj.optInt("postCoursePercent", 0);
                // totalTime is in seconds. For 3725 s: hours = 1, minutes = 62 − 60 = 2, seconds =
                // 3725 − 3720 = 5, giving "01:02:05". Hours above 99 simply print more digits.
                long timeInMilliSeconds = reportObj.getLong("totalTime") * 1000;
                mTotalTimeSpent = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds),
                        TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds)),
                        TimeUnit.MILLISECONDS.toSeconds(timeInMilliSeconds) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds))
                );
                mCourseTocItems.clear();
                int totalCourseItemCount = 0;
                // The report's courseItems may be an array of entries, matched by id through a
                // linear search for each item, or an object keyed by item id. Labels are added to
                // the list but do not count toward totalCourseItemCount.
                if (reportObj.get("courseItems") instanceof JSONArray) {
                    JSONArray courseReportItemsArray = reportObj.getJSONArray("courseItems");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject itemObj = itemsArray.getJSONObject(i);
                        if (!itemObj.getString("type").equalsIgnoreCase("label"))
                            totalCourseItemCount++;
                        CourseTocEntity item = getCourseTocItems(itemObj, courseReportItemsArray, 0);

                        if (itemObj.has("items")) {
                            if (itemObj.get("items") instanceof JSONArray) {
                                JSONArray subItemsArray = itemObj.getJSONArray("items");
                                ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                                for (int k = 0; k < subItemsArray.length(); k++) {
                                    JSONObject object = subItemsArray.getJSONObject(k);
                                    if (!object.getString("type").equalsIgnoreCase("label"))
                                        totalCourseItemCount++;
                                    CourseTocEntity subItem = getCourseTocItems(object, courseReportItemsArray, 1);
                                    subItem.setSubItem(true);
                                    subItems.add(subItem);
                                }
                                item.addChildren(subItems);
                            }
                        }
                        mCourseTocItems.add(item);
                    }
                } else {
                    JSONObject reportItemsJson = reportObj.getJSONObject("courseItems");
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject itemObj = itemsArray.getJSONObject(i);
                        if (!itemObj.getString("type").equalsIgnoreCase("label"))
                            totalCourseItemCount++;
                        // optJSONObject yields null for an id missing from the report, which sends
                        // that item down the no-report defaults.
                        CourseTocEntity item = getCourseTocItems(itemObj, reportItemsJson.optJSONObject(itemObj.getString("id")), 0);
                        if (itemObj.has("items")) {
                            if (itemObj.get("items") instanceof JSONArray) {
                                JSONArray subItemsArray = itemObj.getJSONArray("items");
                                ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                                for (int k = 0; k < subItemsArray.length(); k++) {
                                    JSONObject object = subItemsArray.getJSONObject(k);
                                    if (!object.getString("type").equalsIgnoreCase("label"))
                                        totalCourseItemCount++;
                                    CourseTocEntity subItem = getCourseTocItems(object, reportItemsJson.optJSONObject(object.getString("id")), 1);
                                    subItem.setSubItem(true);
                                    subItems.add(subItem);
                                }
                                item.addChildren(subItems);
                            }
                        }
                        mCourseTocItems.add(item);
                    }
                }

                // Integer percentage that rounds down: 7 completed of 20 gives 35, and 1 of 3
                // gives 33. Zero completed or zero counted items gives 0.
                if (totalCourseItemCount > 0 && completedItemCount > 0)
                    mCourseProgress = (completedItemCount * 100) / totalCourseItemCount;
                else
                    mCourseProgress = 0;

                result = "true";

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Parses the decrypted local package, which has no report and no live tests. Every item is
         * built with the two-argument variant, so it is enabled, not completed and carries no drip
         * lock, even though the scheduling fields are read. When scheduling is on, a missing
         * "reports" object throws and leaves result as "".
         */
        private void parseOfflineResponse(String data) {
            try {
                JSONObject response = new JSONObject(data);
                JSONArray itemsArray = response.getJSONObject("galridex:resource").getJSONArray("galridex:items");
                mCourseCredits = response.getJSONObject("galridex:resource").optString("galridex:courseCredits", "0.5");
                if (response.has("discussionCircles")) {
                    if (response.getJSONArray("discussionCircles").length() > 0)
                        mDiscussionCircleId = response.getJSONArray("discussionCircles").getString(0);
                }
                isContentScheduling = response.getJSONObject("galridex:resource").optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = response.getJSONObject("galridex:resource").optString("galridex:contentSchedulingType", null);
                    nowDate = response.optLong("nowDate", 0);
                    startDate = response.getJSONObject("reports").optLong("startDate", 0);
                }
                mCourseTocItems.clear();
                for (int i = 0; i < itemsArray.length(); i++) {
                    JSONObject itemObj = itemsArray.getJSONObject(i);
                    CourseTocEntity item = getCourseTocItems(itemObj, 0);
                    if (itemObj.has("items")) {
                        if (itemObj.get("items") instanceof JSONArray) {
                            JSONArray subItemsArray = itemObj.getJSONArray("items");
                            ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                            for (int k = 0; k < subItemsArray.length(); k++) {
                                CourseTocEntity subItem = getCourseTocItems(subItemsArray.getJSONObject(k), 1);
                                subItem.setSubItem(true);
                                subItems.add(subItem);
                            }
                            item.addChildren(subItems);
                        }
                    }
                    mCourseTocItems.add(item);
                }

                result = "true";

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Builds one entry from the toc item and the report array. With fixed dates, an item locks
         * when its dripDate is after nowDate. Enrollment-wise, it locks when startDate plus
         * dripDays days is strictly after nowDate: with nowDate two days past startDate, dripDays
         * 3 locks and dripDays 2 does not. Only the first report entry with the same id is
         * applied.
         */
        private CourseTocEntity getCourseTocItems(JSONObject itemObj, JSONArray reportItemsArray, int level) throws JSONException {
            CourseTocEntity item = new CourseTocEntity(level);
            if (mCurrentlyLiveTests != null) {
                if (mCurrentlyLiveTests.containsKey(itemObj.getString("id"))) {
                    item.setTestStatus(mCurrentlyLiveTests.get(itemObj.getString("id")));
                }
            }
            item.setType(itemObj.getString("type"));
            item.setId(itemObj.getString("id"));
            item.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            item.setTitle(itemObj.getString("title"));
            item.setPostInstruction(itemObj.optString("instructions", ""));
            if (isContentScheduling) {
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
                    if (itemObj.has("dripDate")) {
                        long dripTime = itemObj.getLong("dripDate");
                        item.setDripdate(dripTime);
                        if (dripTime > nowDate) {
                            item.setLocked(true);
                        }
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise")) {
                    if (itemObj.has("dripDays")) {
                        int dripDays = itemObj.getInt("dripDays");
                        item.setDripDays(dripDays);
                        long milis = startDate + (DAY_IN_MILLIS * dripDays);
                        if (milis > nowDate)
                            item.setLocked(true);
                    }
                }
            }
            int i = 0;
            while (i < reportItemsArray.length()) {
                JSONObject object = reportItemsArray.getJSONObject(i);
                if (itemObj.getString("id").equals(object.getString("id"))) {

                    // Under controlled flow, completed and enabled are required in the entry,
                    // since getBoolean throws and fails the whole parse if either is missing.
                    // Otherwise completion still counts toward progress, but the item is shown
                    // enabled and not completed.
                    if (isControlledFlowEnabled) {
                        if (object.getBoolean("completed")) {
                            item.setCompleted(true);
                            completedItemCount++;
                        } else
                            item.setCompleted(false);
                        item.setEnabled(object.getBoolean("enabled"));
                    } else {
                        if (object.optBoolean("completed", false))
                            completedItemCount++;
                        item.setCompleted(false);
                        item.setEnabled(true);
                    }
                    // Report values override the toc's, including videoType, which defaults to ""
                    // here when the entry lacks it. An item with no matching entry keeps whatever
                    // CourseTocEntity sets by default.
                    item.setTotalTimeSpent(object.getInt("totalTime"));
                    item.setVideoSeekPosition(object.optLong("seekTime", 0));
                    item.setVideoType(object.optString("videoType", ""));
                    item.setPostId(object.optString("postId", ""));
                    item.setCommentId(object.optString("commentId", ""));
                    if (object.has("activityData")) {
                        item.setActivityDataJson(object.getJSONObject("activityData").toString());
                    }
                    break;
                }
                i++;
            }
            return item;
        }

        /**
         * Object-keyed variant of the builder. It sets the same scheduling locks as the array
         * version, but videoType always comes from the toc item (default "upload"), and a video's
         * seek position starts at 0 until the report supplies seekTime.
         */
        private CourseTocEntity getCourseTocItems(JSONObject itemObj, JSONObject reportObj, int level) throws JSONException {
            CourseTocEntity item = new CourseTocEntity(level);
            if (mCurrentlyLiveTests != null) {
                if (mCurrentlyLiveTests.containsKey(itemObj.getString("id"))) {
                    item.setTestStatus(mCurrentlyLiveTests.get(itemObj.getString("id")));
                }
            }
            item.setId(itemObj.getString("id"));
            item.setType(itemObj.getString("type"));
            item.setTitle(itemObj.getString("title"));
            item.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            item.setPostInstruction(itemObj.optString("instructions", ""));
            if (itemObj.getString("type").equalsIgnoreCase("video")) {
                item.setVideoSeekPosition(0);
                item.setVideoType(itemObj.optString("videoType", "upload"));
            }
            if (isContentScheduling) {
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
                    if (itemObj.has("dripDate")) {
                        long dripTime = itemObj.getLong("dripDate");
                        item.setDripdate(dripTime);
                        if (dripTime > nowDate) {
                            item.setLocked(true);
                        }
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise")) {
                    if (itemObj.has("dripDays")) {
                        int dripDays = itemObj.getInt("dripDays");
                        item.setDripDays(dripDays);
                        long milis = startDate + (DAY_IN_MILLIS * dripDays);
                        if (milis > nowDate) {
                            item.setLocked(true);
                        }
                    }
                }
            }
            // The report rules are the same as in the array variant: under controlled flow,
            // missing completed or enabled keys throw.
            if (reportObj != null) {
                if (isControlledFlowEnabled) {
                    if (reportObj.getBoolean("completed")) {
                        item.setCompleted(true);
                        completedItemCount++;
                    } else
                        item.setCompleted(false);
                    item.setEnabled(reportObj.getBoolean("enabled"));
                } else {
                    if (reportObj.optBoolean("completed", false))
                        completedItemCount++;
                    item.setCompleted(false);
                    item.setEnabled(true);
                }
                item.setTotalTimeSpent(reportObj.getInt("totalTime"));
                item.setVideoSeekPosition(reportObj.optLong("seekTime", 0));
                item.setPostId(reportObj.optString("postId", ""));
                item.setCommentId(reportObj.optString("commentId", ""));
                if (reportObj.has("activityData"))
                    item.setActivityDataJson(reportObj.getJSONObject("activityData").toString());
            } else {
                item.setCompleted(false);
                item.setEnabled(true);
                item.setTotalTimeSpent(100);
                if (itemObj.getString("type").equalsIgnoreCase("video")) {
                    item.setVideoSeekPosition(0);
                    item.setVideoType(itemObj.optString("videoType", "upload"));
                }
                item.setPostId("");
                item.setCommentId("");
                item.setPostInstruction(itemObj.optString("instructions", ""));
                item.setActivityDataJson("");
            }
            return item;
        }

        /**
         * Used for preview and offline packages. There is no report, no live test status and no
         * scheduling lock, so the only per-item data is type, id, title, download status,
         * instructions and video type.
         */
        private CourseTocEntity getCourseTocItems(JSONObject itemObj, int level) throws JSONException {
            CourseTocEntity item = new CourseTocEntity(level);
            item.setType(itemObj.getString("type"));
            item.setId(itemObj.getString("id"));
            item.setTitle(itemObj.getString("title"));
            item.setDonloadStatus(getCourseItemDownloadStatus(itemObj.getString("id")));
            item.setCompleted(false);
            item.setEnabled(true);
            item.setTotalTimeSpent(100);
            if (itemObj.getString("type").equalsIgnoreCase("video")) {
                item.setVideoSeekPosition(0);
                item.setVideoType(itemObj.optString("videoType", "upload"));
            }
            item.setPostId("");
            item.setCommentId("");
            item.setPostInstruction(itemObj.optString("instructions", ""));
            item.setActivityDataJson("");
            return item;
        }
    }

    /**
     * Called from doInBackground for each parsed item. Courses that do not qualify for per-item
     * download always get "download". Otherwise the trimmed status is taken from tocJsonObj,
     * loading coursetoc.json on first need. A read or parse failure, or an id missing from the
     * file, also gives "download", and such an id makes the file be read again on each call.
     */
    public String getCourseItemDownloadStatus(String itemId) {
        if (Utility.isIndivisualItemDownload(mCourseType) || getResources().getString(R.string.packageName).contains("suraasa")) {
            if (tocJsonObj != null && tocJsonObj.has(itemId)) {
                try {
                    String downloadStatus = tocJsonObj.getString(itemId);
                    return downloadStatus.trim();
                } catch (Exception e) {
                    // unreadable status falls back to "download"
                }
            } else {
                // The base path is looked up with an empty course type here, unlike the rest of
                // this class, which passes mCourseType.
                String coursesBasePath = mPrefs.getDownloadedBooksBasePath("");
                if (coursesBasePath.length() > 0) {
                    // per-item download states, kept apart from the saved course toc
                    String tocPath = coursesBasePath + File.separator + mApp.getUserId_2().trim()
                            + File.separator + mCourseID + File.separator + "coursetoc.json";
                    File toc = new File(tocPath);
                    if (toc.exists()) {
                        try {
                            FileInputStream is = new FileInputStream(toc);
                            byte[] buffer;
                            try {
                                buffer = IOUtils.toByteArray(is);
                            } finally {
                                is.close();
                            }
                            String response = new String(buffer, "UTF-8");
                            tocJsonObj = new JSONObject(response);
                            if (tocJsonObj.has(itemId)) {
                                String downloadStatus = tocJsonObj.getString(itemId);
                                return downloadStatus.trim();
                            }
                        } catch (Exception e) {
                            // unreadable file falls back to "download"
                        }
                    }
                }
            }
        } else {
            return "download";
        }
        return "download";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow runs the same path as the back button, including the progress
        // sync.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For downloaded, non-SD-card courses, going back while online syncs the stored offline report
     * to the server. When this is the last activity in the task, the home screen opens on "My
     * Courses" first, so leaving does not close the app.
     */
    @Override
    public void onBackPressed() {
        if (!Utility.isSdCardBasedCourse(mCourseType)) {
            if (isDownloaded && Utility.isInternetConnected(this)) {
                JSONObject reportObj = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                if (reportObj != null) {
                    Utility.syncOfflineCourseProgress(reportObj, mCourseID, this);
                }
            }
        }
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
        }

        super.onBackPressed();
    }

    /**
     * The static flags are cleared so they do not trigger a reload in the next instance. The
     * receiver registered in onCreate is removed, and a running load is cancelled so it does not
     * touch this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        sRefreshItemAfterDiscussion = false;
        sRefreshItemFlag = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCourseReceiver);
        if (mLoadCourseDetailTask != null)
            mLoadCourseDetailTask.cancel(true);
        super.onDestroy();
    }


    /**
     * Builds one, two or three tabs. SD-card, sample and downloaded courses get only the toc tab.
     * Others add the report tab, and the discussion tab follows only when discussion is enabled.
     * getItem positions line up with TITLES, so position 2 exists only in the three-tab case.
     */
    private class CourseHomePagerAdapter extends FragmentStatePagerAdapter {
        final private String TITLES[];

        public CourseHomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            if (Utility.isSdCardBasedCourse(mCourseType) || isSample || isDownloaded) {
                TITLES = new String[]{
                        getString(R.string.course_home_tab)
                };
            } else {
                if (isDiscussionEnabled) {
                    TITLES = new String[]{
                            getString(R.string.course_home_tab),
                            getString(R.string.report),
                            getString(R.string.DISCUSSION_TAB),
                    };
                } else {
                    TITLES = new String[]{
                            getString(R.string.course_home_tab),
                            getString(R.string.report)
                    };
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // The toc fragment gets the path, flags and the parsed list, so it depends on
                    // a finished load. This adapter is built only in onPostExecute.
                    fragment = new CourseTocFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putString("COURSE_PATH", mCoursePath);
                    bundle.putString("COURSE_ID", mCourseID);
                    bundle.putString("COURSE_TYPE", mCourseType);
                    bundle.putBoolean("IS_CONTROLLED_FLOW", isControlledFlowEnabled);
                    bundle.putBoolean("IS_DOWNLOADED", isDownloaded);
                    bundle.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    bundle.putBoolean("IS_SAMPLE", isSample);
                    bundle.putString("SAMPLE_SECTIONS", mSampleSections);
                    bundle.putSerializable("TOC_ITEMS", mCourseTocItems);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    // The report tab shows the figures computed by parseResponse. For sources that
                    // skip parseResponse, these keep their initial values.
                    fragment = new CourseReportFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("COURSE_ID", mCourseID);
                    bundle1.putBoolean("IS_DOWNLOADED", isDownloaded);
                    bundle1.putString("TOTAL_TIME_SPENT", mTotalTimeSpent);
                    bundle1.putString("COURSE_CREDITS", mCourseCredits);
                    bundle1.putInt("COURSE_PROGRESS", mCourseProgress);
                    bundle1.putInt("PRE_COURSE_PERCENTAGE", mPreCoursePercentage);
                    bundle1.putInt("POST_COURSE_PERCENTAGE", mPostCoursePercentage);
                    fragment.setArguments(bundle1);
                    break;
                case 2:
                    // The circle, item id and discussion type come from the last parse and the
                    // last discussion broadcast, read when the fragment is created.
                    fragment = new DiscussionFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("FEED_TYPE", "All");
                    bundle2.putBoolean("FROM_COURSE_TAB", true);
                    bundle2.putString("CIRCLE_ID", mDiscussionCircleId);
                    bundle2.putString("ITEM_ID", mCurrentItemId);
                    bundle2.putString("COURSE_ID", mCourseID);
                    bundle2.putString("DISCUSSION_TYPE", mDiscussionType);
                    bundle2.putBoolean("IS_DOWNLOADED", isDownloaded);
                    fragment.setArguments(bundle2);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes TITLES directly, so the pager must never ask for more pages than getCount
            // reports.
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }
    }

    /**
     * Writes the raw toc response to <base>/<userId>/<courseId>/course_toc.json, overwriting any
     * earlier copy. The directory is created if needed, and if mkdirs fails nothing is written and
     * no error is raised.
     */
    private void saveCourseTocJson(String tocJson, String coursesBasePath) throws IOException {
        if (coursesBasePath.length() > 0) {
            String tocPath = coursesBasePath + File.separator + ApplicationLevel.getInstance().getUserId_2()
                    + File.separator + mCourseID;
            coursesBasePath = tocPath;
        }
        File folder = new File(coursesBasePath);
        if (!folder.exists()) {
            boolean success = folder.mkdirs();
            if (success) {
                File file = new File(folder, COURSE_TOC_JSON);
                FileUtils.writeStringToFile(file, tocJson);
            }
        } else {
            File file = new File(folder, COURSE_TOC_JSON);
            FileUtils.writeStringToFile(file, tocJson);
        }
    }

    /**
     * Any ACTION containing "discussion" stores the action and item id and jumps to the third tab.
     * On a pager with fewer tabs, ViewPager clamps the jump to the last tab. All other actions
     * clear the current item id and go to the listener, so both ACTION and the listener must be
     * present.
     */
    private BroadcastReceiver mCourseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String itemId = intent.getStringExtra("CURRENT_ITEM_ID");
            String action = intent.getStringExtra("ACTION");
            boolean isEnabled = intent.getBooleanExtra("ENABLE_NEXT_ITEM", false);
            if (action.contains("discussion")) {
                mDiscussionType = action;
                mCurrentItemId = itemId;
                mViewPager.setCurrentItem(2);
            } else {
                mCurrentItemId = "";
                listener.openCourseItem(itemId, action, isEnabled);
            }
        }
    };
}
