/*
 * Shows the store page for one course, loaded over the network from an identifier carried by the
 * launching intent. onNewIntent takes that identifier from the COURSE_WEB_URL extra, or from the
 * last path segment of the intent's data URI, and starts LoadCourseMetatask. The task fetches the
 * course description in the background and parses the first data entry into sample flags, raw and
 * parsed table-of-contents items, how-to-use HTML and a BookEntity. On success, onPostExecute
 * turns the description into plain text and calls setUpUI, which fills the header and builds a
 * three-tab pager whose fragments read those same fields, so the fields must be written before the
 * adapter is created. The buy button adds the loaded course to the cart, the preview button opens
 * CourseTocActivity with the sample data, and the action bar offers a cart badge, a cart dialog
 * and sharing.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.fragments.StoreCourseTocFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class StoreCourseDetailActivity2 extends AppCompatActivity {

    private ImageLoader mImageLoader;
    private TextView mLanguageTextView;
    private TextView mInstructorTextView;
    private TextView mValidityTextView;
    private TextView mTitleTextView;
    private Toolbar mToolbar;
    private Button mCourseBuyButton;
    private Button mCoursePreviewButton;
    private NetworkImageView mCourseThumbnail;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private AppBarLayout mAppBarLayout;
    private ProgressBar mProgressBar;
    private SessionUtility prefs;
    private String mType;
    /**
     * Null unless the session says a country code is required; while null, no country parameter is
     * sent and null is passed to the course parser.
     */
    private String mCountryCode;
    /**
     * Taken from the session, falling back to a string resource when the session value is empty.
     */
    private String mCurrencySymbol = "";
    private ArrayList<CourseTocEntity> mCourseItems;
    /**
     * Stays empty until setUpUI runs after a successful load, so the share action uses it to tell
     * whether a course is available.
     */
    private String mTitle = "";
    private BookEntity mCourse;
    /**
     * Written on the background thread in doInBackground and read later on the main thread by
     * setUpUI and the preview click.
     */
    private boolean hasSample = false;
    /**
     * Replaced with a fresh array on each successful parse, so ids from an earlier course never
     * carry over.
     */
    private JSONArray mSampleSectionIds;
    /**
     * Kept so onDestroy can cancel the running load; each onNewIntent replaces it with a new task.
     */
    private LoadCourseMetatask mLoadCourseMetatask;
    /**
     * Raw JSON items, forwarded as a string to CourseTocActivity; mCourseItems holds the same
     * entries parsed.
     */
    private JSONArray mCourseTocItems;
    private String mHowToUseHtml = "";
    private String mCourseDescription = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail2);
        // Setup Image Loader
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        prefs = SessionUtility.getInstance(this);
        if (prefs.isCountryCodeRequired()) {
            mCountryCode = prefs.getCountryCode();
        }
        mCurrencySymbol = prefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The action bar title is blanked because the course title has its own view, filled in
            // setUpUI.
            getSupportActionBar().setTitle("");
        }

        // Get all views
        mProgressBar = (ProgressBar) findViewById(R.id.course_description_progress_bar);
        mCourseBuyButton = (Button) findViewById(R.id.course_buy_button);
        mCoursePreviewButton = (Button) findViewById(R.id.course_preview_button);
        mCourseThumbnail = (NetworkImageView) findViewById(R.id.course_thumbnail);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        mInstructorTextView = (TextView) findViewById(R.id.instructor_text);
        mTitleTextView = (TextView) findViewById(R.id.course_title);
        mLanguageTextView = (TextView) findViewById(R.id.language_text);
        mValidityTextView = (TextView) findViewById(R.id.validity_text);

        mCourseBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartUtil.addProductToCart(mCourse, StoreCourseDetailActivity2.this, true);
            }
        });

        mCoursePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sample section ids and table-of-contents items are passed as JSON strings,
                // which the receiving activity must parse again.
                Intent intent = new Intent(StoreCourseDetailActivity2.this, CourseTocActivity.class);
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("TITLE", mTitle);
                intent.putExtra("COURSE_ID", mCourse.getBookId());
                intent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                intent.putExtra("IS_SAMPLE", hasSample);
                intent.putExtra("SAMPLE_SECTIONS", mSampleSectionIds.toString());
                intent.putExtra("COURSE_TOC_ITEMS", mCourseTocItems.toString());
                startActivity(intent);
            }
        });

        // Routing the launch intent through onNewIntent gives the first launch and any later
        // intent the same identifier extraction and loading path.
        onNewIntent(getIntent());

        // Firebase
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Course detail Screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background request, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no views are touched after destruction.
        if (mLoadCourseMetatask != null) {
            mLoadCourseMetatask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // If the intent has neither the extra nor a data URI, this stays empty and the request
        // goes to "courses/description/" with no identifier.
        String webUrl = "";
        if (intent.hasExtra("ITEM_TYPE")) {
            mType = intent.getStringExtra("ITEM_TYPE");
        } else {
            mType = "courses";
        }
        if (intent.hasExtra("COURSE_WEB_URL")) {
            webUrl = intent.getStringExtra("COURSE_WEB_URL");
        } else {
            String intentUri = intent.getDataString();
            if (intentUri != null && intentUri.length() > 0) {
                // For a data string "a/b/intro-java" the index is 3 and the result is
                // "intro-java"; with no slash the index is -1 and substring(0) keeps the whole
                // string.
                int index = intentUri.lastIndexOf("/");
                webUrl = intentUri.substring(index + 1);
            }
        }
        mLoadCourseMetatask = new LoadCourseMetatask();
        // The thread pool executor runs this load in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        mLoadCourseMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem menuItem = menu.findItem(R.id.store_search);
        menuItem.setVisible(false);
        menuItem = menu.findItem(R.id.store_cart_item);
        // An item with a custom action view receives its clicks on that view rather than through
        // onOptionsItemSelected, so the cart listener is attached here.
        View actionView = menuItem.getActionView();
        TextView cartBadgeTextView = (TextView) actionView.findViewById(R.id.txtCount);
        // The badge is set only when the menu is created; with 3 items in the cart it shows "3",
        // and with 0 it is hidden.
        int subscribedCourseCount = ShoppingCartFragment.getInstance().getCartItems().size();
        if (subscribedCourseCount > 0) {
            cartBadgeTextView.setVisibility(View.VISIBLE);
            cartBadgeTextView.setText(Integer.toString(subscribedCourseCount));
        } else {
            cartBadgeTextView.setVisibility(View.GONE);
        }
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingCartFragment fragment = ShoppingCartFragment.getInstance();

                if (fragment.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity2.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    fragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                return true;
            // Handles the cart item when it is selected as a plain menu item, using the same
            // empty-cart check as the action view listener.
            case R.id.store_cart_item:

                ShoppingCartFragment fragment = ShoppingCartFragment.getInstance();

                if (fragment.isCartEmpty()) {
                    Toast.makeText(this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    fragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                return true;
            case R.id.share:
                // Before a successful load mTitle is empty, so sharing shows the error message
                // instead of reading fields of a course that is not loaded.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil util = new BranchUtil();
                    util.shareProductLinkWithBranch(this, mTitle, mCourse.getWebUrlId(), "courses", mCourse.getThumbnailUrl());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // When this is the only activity left, for example after opening from a link, the home
        // screen is started first so going back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            startActivity(i);
        }
        super.onBackPressed();
    }

    /**
     * Runs on the main thread only after a successful load, and expects mCourse, hasSample,
     * mCourseItems, mCourseDescription and mHowToUseHtml to be set.
     */
    private void setUpUI() {

        mTitle = mCourse.getTitle();

        // A new adapter is built for each loaded course; its getItemId keeps the fragment manager
        // from reusing tabs made for another course.
        PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        if (hasSample) {
            mCoursePreviewButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the preview button's space, so the buy button does
            // not shift.
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }
        mCourseBuyButton.setVisibility(View.VISIBLE);
        mCourseThumbnail.setImageUrl(mCourse.getThumbnailUrl(), mImageLoader);
        mInstructorTextView.setText("Instructor : " + mCourse.getPublisher());
        mTitleTextView.setText(mCourse.getTitle());
        mLanguageTextView.setText("Language : " + mCourse.getDisplayLanguage());
        String validityType = mCourse.getValidityType();
        if (validityType.equalsIgnoreCase("date")) {
            mValidityTextView.setText("Valid till : " + mCourse.getValidity());
        } else if (validityType.equalsIgnoreCase("viewingHours")) {
            mValidityTextView.setText("Viewing Time : " + mCourse.getValidity());
        } else {
            mValidityTextView.setText("");
        }
        String mrp = mCourse.getMrp();
        // With currency symbol "$" and price "499" the button reads "BUY $499".
        mCourseBuyButton.setText("BUY " + mCurrencySymbol + mCourse.getPrice());
        // Exact string comparison: a price or MRP of "0" turns the button into "ADD" and hides
        // preview even when a sample exists, while a value such as "0.00" does not match.
        if (mCourse.getPrice().equals("0") || mrp.equals("0")) {
            mCourseBuyButton.setText("ADD");
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }
        // The app bar becomes visible 500 ms after the content is bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Tabs are chosen by title text, so the order of TITLES decides which fragment each position
     * shows; a title that getItem does not match yields null.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> TITLES = new ArrayList<>();

        public PagerAdapter(FragmentManager fm) {
            super(fm);
            // These strings must match the comparisons in getItem exactly, spelling included, or
            // that tab gets no fragment.
            TITLES.add("Desceiption");
            TITLES.add("Course Contents");
            TITLES.add("How to use");
        }

        @Override
        public Fragment getItem(int position) {

            if (TITLES.get(position).equals("Desceiption")) {
                // The description tab receives the plain text made in onPostExecute, not the
                // original HTML.
                Fragment fragment = new StoreCourseDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("DATA", mCourseDescription);
                fragment.setArguments(bundle);
                return fragment;
            } else if (TITLES.get(position).equals("Course Contents")) {
                Fragment fragment = new StoreCourseTocFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("ITEM_LIST", mCourseItems);
                fragment.setArguments(bundle);
                return fragment;
            } else if (TITLES.get(position).equals("How to use")) {
                // The how-to-use tab reuses the description fragment class but passes the raw HTML
                // from the response, with "" when the key is absent.
                Fragment fragment = new StoreCourseDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putString("DATA", mHowToUseHtml);
                fragment.setArguments(bundle);
                return fragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return TITLES.size();
        }

        // Tab ids are per course, so a course loaded through a new intent gets new tab fragments
        // rather than the previous course's ones kept by the fragment manager.
        @Override
        public long getItemId(int position) {
            // With a book id hash of 7 and three tabs the ids are 21, 22 and 23; Objects.hashCode
            // gives 0 for a null id, and widening to long before multiplying avoids int overflow.
            return (long) Objects.hashCode(mCourse.getBookId()) * TITLES.size() + position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES.get(position);
        }
    }

    /**
     * Reports its outcome as the strings "true" or "false"; the parsed data is handed over through
     * the activity's fields, not the result.
     */
    private class LoadCourseMetatask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts with a null status code so that an IllegalStateException or IOException
            // leaves a non-200 status and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<>();
            if (mCountryCode != null) {
                params1.put("country", mCountryCode);
            }
            try {
                // URL-encoding the identifier keeps characters such as slashes from changing the
                // request path; URLEncoder turns spaces into "+".
                response = ApiClient.doGetRequest("courses/description/" + URLEncoder.encode(params[0], "UTF-8"), params1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject result = new JSONObject(response.getResponse());
                    // Only the first element of "data" is used; an empty or missing array throws
                    // JSONException and the task returns "false".
                    JSONObject bookObject = result.getJSONArray("data").getJSONObject(0);
                    hasSample = bookObject.optBoolean("sampleAvailable", false);
                    // Each load starts from no sample ids; they are read only when a sample is
                    // available and the key exists.
                    mSampleSectionIds = new JSONArray();
                    if (hasSample && bookObject.has("sampleSectionIds")) {
                        mSampleSectionIds = bookObject.getJSONArray("sampleSectionIds");
                    }

                    // The resource object and its items array are required and a missing one fails
                    // the load, while how-to-use is optional.
                    mCourseTocItems = bookObject.getJSONObject("galridex:resource").getJSONArray("galridex:items");
                    mHowToUseHtml = bookObject.getJSONObject("galridex:resource").optString("galridex:howtouse", "");
                    mCourse = Utility.parseCourseResponse(bookObject, mCountryCode);
                    mCourseItems = new ArrayList<>();

                    for (int i = 0; i < mCourseTocItems.length(); i++) {
                        JSONObject item = mCourseTocItems.getJSONObject(i);
                        CourseTocEntity p = getCourseTocItems(item);

                        // Only two levels are read: top-level entries and the children in their
                        // "items" array; the children's own nested items are ignored.
                        if (item.has("items") && (item.get("items") instanceof JSONArray)) {
                            JSONArray itemsArray = item.getJSONArray("items");
                            ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                            for (int limit = 0; limit < itemsArray.length(); limit++) {
                                CourseTocEntity p1 = getCourseTocItems(itemsArray.getJSONObject(limit));
                                // Children are flagged as sub items before being attached to their
                                // parent entry.
                                p1.setSubItem(true);
                                subItems.add(p1);
                            }
                            p.addChildren(subItems);
                        }
                        mCourseItems.add(p);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "false";
                }
            } else {
                return "false";
            }
            return "true";
        }

        /**
         * Type, id and title are required and throw JSONException when missing, which fails the
         * whole load; progress fields get fixed starting values, and only video entries get a zero
         * seek position and a video type defaulting to "upload".
         */
        private CourseTocEntity getCourseTocItems(JSONObject item) throws JSONException {
            CourseTocEntity p = new CourseTocEntity(0);
            p.setType(item.getString("type"));
            p.setId(item.getString("id"));
            p.setTitle(item.getString("title"));
            p.setCompleted(false);
            p.setEnabled(true);
            p.setTotalTimeSpent(100);
            if (item.getString("type").equalsIgnoreCase("video")) {
                p.setVideoSeekPosition(0L);
                p.setVideoType(item.optString("videoType", "upload"));
            }
            p.setPostId("");
            p.setCommentId("");
            p.setPostInstruction(item.optString("instructions", ""));
            p.setActivityDataJson("");
            return p;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // Runs on the main thread, so the fields written in doInBackground can be read here
            // and bound to views.
            if (result.equals("true")) {
                mCourseDescription = mCourse.getDescription();
                // Empty values and the literal "{}" are kept as they are; other text is parsed as
                // HTML and reduced to its body text, so "<p>Learn <b>Java</b></p>" becomes "Learn
                // Java".
                if (mCourseDescription != null && mCourseDescription.length() > 0 && !mCourseDescription.equals("{}")) {
                    Document doc = Jsoup.parse(mCourseDescription);
                    mCourseDescription = doc.body().text();
                }
                setUpUI();
            } else {
                // On failure only a toast is shown; setUpUI is not called, so no tabs are built
                // and the buy and share actions still have no course.
                Toast.makeText(StoreCourseDetailActivity2.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
