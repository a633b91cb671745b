/*
 * Shows the store page for one course or package. onNewIntent reads a web id from an extra or from
 * the last segment of the intent's data URL, then starts getItemDataFromServer. That task fetches
 * the description and the first three reviews off the UI thread, and it stores the parsed results
 * in activity fields. Its onPostExecute shows the description and calls setUpUI, which fills the
 * header, the buttons and the item list, and draws the ratings block through setUpReviewUI. A
 * review posted from AddReviewBottomSheet goes through postReview and PostReviewTask, which post
 * it, fetch the reviews again and redraw them with the same setUpReviewUI. The UI methods read
 * fields such as mCourse and mRatingsObj, which a background task writes, so they run only after a
 * task reports success.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.appbar.AppBarLayout;
import androidx.core.widget.NestedScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.multilevelview.MultiLevelRecyclerView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.adapters.CourseItemsListAdapter;
import com.galridex.reader.adapters.ReviewAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.entities.ReviewsEntity;
import com.galridex.reader.fragments.AddReviewBottomSheet;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;
import com.galridex.reader.home.activities.HomeActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Serves as the click listener for package member cards in CourseAdapter and as the submit
 * listener for AddReviewBottomSheet.
 */
public class StoreCourseDetailActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener,AddReviewBottomSheet.PostReviewListener {

    private Toolbar mToolbar;
    private WebView mShortDescriptionWebView;
    private TextView mDescriptionText;
    private TextView mReadMoreDescription;
    /**
     * These are filled from mRatingsObj in setUpReviewUI. The five bar views below are resized so
     * that each width matches its share of the ratings.
     */
    private TextView mAvgRatingTextView, mRatingCountTextView;
    private View mFiveRatingsView,mFourRatingsView,mThreeRatingsView,mTwoRatingsView,mOneRatingsView;
    private View mRatingSeparator;
    private Button mViewAllReviewButton;
    private Button mRateCourseButton;
    private RatingBar mAvgRatingsBar;
    private RecyclerView mReviewsRecyclerView;
    private ReviewAdapter mReviewsAdapter;

    private NestedScrollView mMainContainer;

    private ProgressBar mProgressBar;
    private TextView mInstructorTextView;
    private TextView mValidityTextView;
    private TextView mPackageTagTextView;
    private TextView mUserCountTextView;
    private TextView mLanguageTextView;
    private Button mCourseBuyButton;
    private Button mCoursePreviewButton;


    private TextView mItemsLabel;
    private CourseItemsListAdapter mCourseItemsListAdapter;
    private RecyclerView mPackageCourseList;
    private NetworkImageView mCourseThumbnail;
    private SessionUtility mPrefs = null;
    /**
     * Comes from the session and falls back to a string resource when the session value is empty.
     * It is used as the prefix of the buy button text and is passed to the package adapter.
     */
    private String mCurrencySymbol = "";
    /**
     * Stays null unless the session requires a country code. When it is null, the description
     * request leaves out the "country" parameter.
     */
    private String mCountryCode;
    /**
     * Raw description HTML from the course. The page shows it as plain text, but the read-more
     * screen gets it unchanged.
     */
    private String mCourseDescription = "";
    /**
     * HTML from "galridex:shortDescription", or an empty string when the key is absent. A
     * non-empty value is loaded into the WebView.
     */
    private String mShortDescription;
    private String mTitle = "";
    private String mType;
    /**
     * Set to the userReport "status" only when the report is valid. When it is null, the buy
     * button adds the course to the cart. Otherwise the button shows this label and opens the
     * course contents.
     */
    private String mBuyButtonLabel;

    private MultiLevelRecyclerView mCourseItemsRecyclerView;
    /**
     * Top-level content items built from "galridex:items", each with its sub-items attached as
     * children. It is filled only for non-package courses.
     */
    private ArrayList<CourseTocEntity> mCourseItems;


    /**
     * Chosen during loading. When true, the page lists member courses in a grid instead of the
     * multi-level content list.
     */
    private boolean isPackage = false;
    /**
     * The raw items array or, for packages, the raw "courses" array. The preview button passes it
     * on as a string.
     */
    private JSONArray mCourseDataList;

    private ArrayList<BookEntity> mPackageCoursesList = new ArrayList<BookEntity>();

    /**
     * Holds the user's own review first when one exists, then up to three reviews from the server.
     * processReviews empties and refills this same list object.
     */
    private ArrayList<ReviewsEntity> mReviewsList;

    /**
     * The parsed course. It stays null until a load parses a response, and every button handler
     * dereferences it.
     */
    private BookEntity mCourse;

    private ImageLoader mImageLoader;

    private AppBarLayout mAppBarLayout;

    /**
     * The only review post allowed in flight. postReview cancels it before starting a new one.
     */
    private PostReviewTask mPostReviewTask;

    /**
     * Taken from the server's "galridex:allowReviews" flag, which defaults to true. setUpReviewUI
     * then ANDs it with the org-level setting.
     */
    private boolean allowReviews = true;
    /**
     * True once the review response contains the user's own review. It hides the rate button.
     */
    private boolean isMyReviewFlag = false;
    private boolean isCourseRatingsAllowed = true;

    /**
     * The "rating" object from the description. When it is null, setUpReviewUI shows the empty or
     * disabled ratings state instead of the bars.
     */
    private JSONObject mRatingsObj;
    /**
     * Reference width for the rating bars. Zero means it has not been measured yet.
     */
    private int mMaxRatingsWidth = 0;

    /**
     * Kept so PostReviewTask can re-enable the sheet's button or dismiss the sheet once a post
     * finishes.
     */
    private AddReviewBottomSheet mAddReviewBottomSheet;

    /**
     * Section ids that the preview may open. The field is reset to null on each load and set only
     * when a sample is available.
     */
    private JSONArray mSampleSectionIds;
    private boolean hasSample = false;

    /**
     * Optional HTML from "galridex:howtouse". The read-more screen gets it only when it is not
     * empty.
     */
    private String mHowToUseHtml = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail);

        mMainContainer = (NestedScrollView)findViewById(R.id.container);

        mImageLoader = ApplicationLevel.getInstance().getImageLoader();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Session settings are read before any request is made, because the load task uses the
        // country code.
        mPrefs = SessionUtility.getInstance(this);
        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // An empty session symbol falls back to the bundled currency string resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }

        // check if rate/review are allowed
        isCourseRatingsAllowed = mPrefs.getBooleanFromOrgByTag("courseRatings");

        mAvgRatingTextView = (TextView) findViewById(R.id.avg_rating_text_view);
        mRatingCountTextView = (TextView) findViewById(R.id.total_rating_count_text_view);
        mFiveRatingsView = findViewById(R.id.five_rating_bar);
        mFourRatingsView = findViewById(R.id.four_rating_bar);
        mThreeRatingsView = findViewById(R.id.three_rating_bar);
        mTwoRatingsView = findViewById(R.id.two_rating_bar);
        mOneRatingsView = findViewById(R.id.one_rating_bar);
        mRatingSeparator = findViewById(R.id.rate_button_seprator);
        mRateCourseButton = (Button)findViewById(R.id.rate_course_button);
        mViewAllReviewButton = (Button)findViewById(R.id.view_all_reviews);
        mAvgRatingsBar = (RatingBar)findViewById(R.id.avg_rating_bar);
        mReviewsRecyclerView = (RecyclerView) findViewById(R.id.top_reviews_list);

        mProgressBar = (ProgressBar)findViewById(R.id.course_description_progress_bar);
        mCourseBuyButton = (Button)findViewById(R.id.course_buy_button);
        mCoursePreviewButton = (Button)findViewById(R.id.course_preview_button);
        mCourseThumbnail = (NetworkImageView) findViewById(R.id.course_thumbnail);

        mPackageTagTextView = (TextView)findViewById(R.id.package_label);

        mShortDescriptionWebView = (WebView)findViewById(R.id.short_description_text_view);
        mDescriptionText = (TextView)findViewById(R.id.description_text);
        mReadMoreDescription = (TextView)findViewById(R.id.read_more_description);

        mInstructorTextView = (TextView)findViewById(R.id.instructor_text_view);
        mLanguageTextView = (TextView)findViewById(R.id.language_text_view);
        mValidityTextView = (TextView)findViewById(R.id.validity_text_view);
        mUserCountTextView = (TextView)findViewById(R.id.user_count_text_view);

        mItemsLabel = (TextView)findViewById(R.id.items_label);
        mPackageCourseList = (RecyclerView) findViewById(R.id.package_course_list);

        mCourseItemsRecyclerView = (MultiLevelRecyclerView) findViewById(R.id.course_item_list);

        mAppBarLayout = (AppBarLayout)findViewById(R.id.app_bar);

        // The buy button has two roles. When a status label came back, it opens the course
        // contents as a full, non-sample course. Otherwise it adds the course to the shopping
        // cart.
        mCourseBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mBuyButtonLabel != null){
                    String packageName = getResources().getString(R.string.packageName);
                    Intent intent = new Intent(StoreCourseDetailActivity.this, CourseTocActivity.class);
                    // The downloaded check compares the course id with the comma-separated id list
                    // kept in the session.
                    intent.putExtra("IS_DOWNLOADED", isCourseDownloaded(mCourse.getBookId()));
                    intent.putExtra("TITLE", mTitle);
                    intent.putExtra("COURSE_ID", mCourse.getBookId());
                    // The course type that is passed on depends on the app's package-name string
                    // resource. Other builds pass the course's own type.
                    if (packageName.contains("suraasa")) {
                        intent.putExtra("COURSE_TYPE", "gamified");
                    } else if (packageName.contains("idams")) {
                        intent.putExtra("COURSE_TYPE", "sdcard");
                    } else {
                        intent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                    }
                    intent.putExtra("IS_SAMPLE", false);
                    intent.putExtra("IS_ITEM_DOWNLOADABLE", mCourse.isAllowOffLine());
                    intent.putExtra("VALIDITY_TYPE", mCourse.getValidityType());
                    startActivity(intent);
                }else {
                    ShoppingCartUtil.addProductToCart(mCourse, StoreCourseDetailActivity.this, true);
                }

            }
        });

        // The preview opens the same contents screen in sample mode. It passes the sample section
        // ids, or an empty JSON array when there are none, together with the raw item JSON from
        // the load.
        mCoursePreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StoreCourseDetailActivity.this, CourseTocActivity.class);
                intent.putExtra("IS_DOWNLOADED", false);
                intent.putExtra("TITLE", mTitle);
                intent.putExtra("COURSE_ID", mCourse.getBookId());
                intent.putExtra("COURSE_TYPE", mCourse.getCourseType());
                intent.putExtra("IS_SAMPLE",hasSample);
                intent.putExtra("SAMPLE_SECTIONS", mSampleSectionIds != null ? mSampleSectionIds.toString() : new JSONArray().toString());
                intent.putExtra("COURSE_TOC_ITEMS", mCourseDataList.toString());
                startActivity(intent);
            }
        });

        // The read-more screen gets the raw description HTML. It also gets the how-to-use HTML,
        // but only when that is not empty.
        mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StoreCourseDetailActivity.this, StoreBookDescriptionDetailActivity.class);
                intent.putExtra("BOOK_TITLE", mTitle);
                intent.putExtra("BOOK_DESCRIPTION", mCourseDescription);
                if (!mHowToUseHtml.isEmpty()) {
                     intent.putExtra("HOW_TO_USE",mHowToUseHtml);
                }
                startActivity(intent);
            }
        });

        mRateCourseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only logged-in users can open the review sheet. Others only see a toast.
                if(mPrefs.isLoggedIn()){
                    showAddReviewBottomSheet();
                }else {
                    Toast.makeText(StoreCourseDetailActivity.this, getString(R.string.post_comment_login_alert), Toast.LENGTH_SHORT).show();
                }

            }
        });

        mViewAllReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full review list is opened by course id. This page itself shows at most the
                // first three reviews.
                Intent intent = new Intent(StoreCourseDetailActivity.this, ReviewDetailActivity.class);
                intent.putExtra("course_id",mCourse.getBookId());
                startActivity(intent);
            }
        });

        // Running the new-intent path by hand means the first launch and any later relaunch both
        // go through the same loading code.
        onNewIntent(getIntent());

        // Records a screen-start event in analytics, named after this screen.
        FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Course detail Screen");
        fbAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, bundle);
    }

    private void showAddReviewBottomSheet() {
        mAddReviewBottomSheet  = new AddReviewBottomSheet();
        mAddReviewBottomSheet.setListener(this);
        mAddReviewBottomSheet.show(getSupportFragmentManager(),mAddReviewBottomSheet.getTag());
    }

    private boolean isCourseDownloaded(String courseId) {
        // The regex splits on commas and drops whitespace around them. For example, "12, 34 ,56"
        // gives ["12","34","56"], and the id must match one of them exactly.
        List<String> downloadedCoursesList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        return downloadedCoursesList.contains(courseId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The most recent description load. It is kept so onDestroy can cancel it.
     */
    private getItemDataFromServer mLoadCourseMetatask;

    @Override
    public void onDestroy() {
        // Cancelling asks the running load to stop, so its results are not applied to an activity
        // that is being destroyed.
        if (mLoadCourseMetatask != null) {
            mLoadCourseMetatask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // webId stays empty when the intent has neither the extra nor a data URL. The request is
        // still sent with that empty id.
        String webId = "";
        // The item type defaults to "courses" when the extra is absent.
        if(intent.hasExtra("ITEM_TYPE")){
            mType = intent.getStringExtra("ITEM_TYPE");
        }else{
            mType = "courses";
        }
        // An explicit web-id extra, as sent by onItemClick, takes priority over a deep-link URL.
        if (intent.hasExtra("COURSE_WEB_URL")) {
            webId = intent.getStringExtra("COURSE_WEB_URL");
        } else {
            String url = intent.getDataString();
            if (url != null && url.length() > 0) {
                // Takes the last path segment of the data URL. For example, a URL ending in
                // "/courses/intro-math" gives "intro-math".
                webId = url.substring(url.lastIndexOf("/") + 1);
            }
        }
        // Each new intent starts a fresh load. The field then points to the newest task.
        mLoadCourseMetatask = new getItemDataFromServer();
        mLoadCourseMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, webId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        MenuItem storeMenuSearchItem = menu.findItem(R.id.store_search);
        // Search is hidden on this screen, so only the cart and share items remain usable.
        storeMenuSearchItem.setVisible(false);
        MenuItem item = menu.findItem(R.id.store_cart_item);
        View view = item.getActionView();
        TextView txtCount = (TextView) view.findViewById(R.id.txtCount);
        // The cart badge shows the item count, and it is hidden when the cart is empty.
        if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(Integer.toString(ShoppingCartFragment.getInstance().getCartItems().size()));
        } else {
            txtCount.setVisibility(View.GONE);
        }
        // A custom action view gets taps itself, so the cart view needs its own listener that does
        // the same thing as the menu case.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
                if (cartFragment.isCartEmpty()) {
                    Toast.makeText(StoreCourseDetailActivity.this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        //Check last activity is available in activity stack or not
        if (Utility.isLastActivityInStack(StoreCourseDetailActivity.this)) {
            // Opens the home screen first, so that going back from a deep link does not leave the
            // app with nothing underneath.
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
        super.onBackPressed();
    }

    public void onReviewDeleted() {
        // After a review is deleted, the rate button comes back. The separator stays visible only
        // while the adapter still has entries to show.
        mRateCourseButton.setVisibility(View.VISIBLE);
        if (mReviewsAdapter.getItemCount() == 0) {
            mRatingSeparator.setVisibility(View.GONE);
        } else {
            mRatingSeparator.setVisibility(View.VISIBLE);
        }
    }

    // Updated these params after delete/review

    private void setUpReviewUI() {
        // The result is stored back into the field, so once either flag has turned it off, later
        // calls keep reviews disabled.
        allowReviews = allowReviews && isCourseRatingsAllowed;
        if (mRatingsObj != null && allowReviews ) {
            try {
                String avgRate = mRatingsObj.getString("avgRating");
                // Cuts the text to three characters instead of rounding. For example, "4.666"
                // shows as "4.6", while the bar below gets the full 4.666.
                if (avgRate != null && avgRate.length() > 3) {
                    avgRate = avgRate.substring(0,3);
                }
                mAvgRatingTextView.setText(avgRate);
                mAvgRatingsBar.setRating((float)mRatingsObj.getDouble("avgRating"));
                mRatingCountTextView.setText(String.valueOf(mRatingsObj.getInt("total")));
                JSONObject ratingsObj = mRatingsObj.getJSONObject("ratingsCount");
                // Measured once, before the five-star bar is first resized below, so all five bars
                // scale against the same reference width on every call.
                if (mMaxRatingsWidth == 0) {
                    mMaxRatingsWidth = mFiveRatingsView.getWidth();
                }
                int maxWidth = mMaxRatingsWidth;
                // maxCount is the size of the largest star group, so that group's bar fills the
                // whole reference width.
                int maxCount = ratingsObj.getInt("maxCount");
                // 5 Star
                ViewGroup.LayoutParams params =  mFiveRatingsView.getLayoutParams();
                // The width is the reference width times count divided by maxCount. For example,
                // with a width of 600, maxCount 40 and 10 five-star ratings, the bar is 600 * 0.25
                // = 150 pixels. A zero count gets a 5-pixel stub so the bar stays visible.
                if (ratingsObj.getInt("5-stars") > 0) {
                    params.width =  (int)(maxWidth * (ratingsObj.getDouble("5-stars") / maxCount));
                } else {
                    params.width = 5;
                }
                mFiveRatingsView.setLayoutParams(params);

                // 4 Star
                params =  mFourRatingsView.getLayoutParams();
                if (ratingsObj.getInt("4-stars") > 0) {
                    params.width =  (int)(maxWidth * (ratingsObj.getDouble("4-stars") / maxCount));
                } else {
                    params.width = 5;
                }
                mFourRatingsView.setLayoutParams(params);

                // 3 Star
                params =  mThreeRatingsView.getLayoutParams();
                if (ratingsObj.getInt("3-stars") > 0) {
                    params.width =  (int)(maxWidth * (ratingsObj.getDouble("3-stars") / maxCount));
                } else {
                    params.width = 5;
                }
                mThreeRatingsView.setLayoutParams(params);

                // 2 Star
                params =  mTwoRatingsView.getLayoutParams();
                if (ratingsObj.getInt("2-stars") > 0) {
                    params.width =  (int)(maxWidth * (ratingsObj.getDouble("2-stars") / maxCount));
                } else {
                    params.width = 5;
                }
                mTwoRatingsView.setLayoutParams(params);

                // 1 Star
                params =  mOneRatingsView.getLayoutParams();
                if (ratingsObj.getInt("1-stars") > 0) {
                    params.width =  (int)(maxWidth * (ratingsObj.getDouble("1-stars") / maxCount));
                } else {
                    params.width = 5;
                }
                mOneRatingsView.setLayoutParams(params);

                // The adapter is created on the first call. Later calls only refresh it, because
                // processReviews refills the same list object that was handed to the adapter here.
                if (mReviewsAdapter == null) {
                    mReviewsAdapter = new ReviewAdapter(this,mReviewsList,mCourse.getBookId(), false);
                    mReviewsRecyclerView.setAdapter(mReviewsAdapter);
                } else {
                    mReviewsAdapter.updateEntries();
                }
                // With fewer than three entries there is nothing more to show, so the view-all
                // button is hidden.
                if (mReviewsList.size() < 3) {
                    mViewAllReviewButton.setVisibility(View.GONE);
                }

                // A user who already has a review cannot rate again from this page.
                if(isMyReviewFlag){
                    mRateCourseButton.setVisibility(View.GONE);
                    mRatingSeparator.setVisibility(View.GONE);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Reviews are allowed, but there is no rating data yet. The bars are hidden, the "no
            // reviews" label shows, and the button text asks the user to rate.
            if (allowReviews) {
                findViewById(R.id.ratings_child_container).setVisibility(View.GONE);
                findViewById(R.id.no_review_label).setVisibility(View.VISIBLE);
                mRateCourseButton.setText(getString(R.string.rate_now));
                if (mReviewsAdapter == null) {
                    mReviewsAdapter = new ReviewAdapter(this,mReviewsList,mCourse.getBookId(), false);
                    mReviewsRecyclerView.setAdapter(mReviewsAdapter);
                } else {
                    mReviewsAdapter.updateEntries();
                }
                // The list appears only to show the user's own review. Without it, the list is
                // hidden and the rate button stays.
                if(isMyReviewFlag){
                    findViewById(R.id.no_review_label).setVisibility(View.GONE);
                    mRateCourseButton.setVisibility(View.GONE);
                    mReviewsRecyclerView.setVisibility(View.VISIBLE);
                }else{
                    mReviewsRecyclerView.setVisibility(View.GONE);
                }
                mViewAllReviewButton.setVisibility(View.GONE);
                mRatingSeparator.setVisibility(View.GONE);
            }else {
                // When reviews are disabled by the server or by the org, the whole ratings
                // section, its label and its divider are hidden.
                findViewById(R.id.ratings_container).setVisibility(View.GONE);
                findViewById(R.id.ratings_label).setVisibility(View.GONE);
                findViewById(R.id.ratings_divider).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the whole page from the fields set by a successful load. It is called only from the
     * load task's onPostExecute, after mCourse and the related flags are set.
     */
    private void setUpUI() {

        mTitle = mCourse.getTitle();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }
        if (!mCourse.getDisplayLanguage().isEmpty()) {
            // Html.fromHtml shows the label as plain text and the value in a colored span. The
            // same pattern is used for instructor, validity and learner count.
            String langString = "Language: " + "<span style=\"color:#08A3F5\">" + mCourse.getDisplayLanguage()+ "</span>";
            mLanguageTextView.setText(Html.fromHtml(langString));
        }
        if (!mCourse.getPublisher().isEmpty()) {
            String instructorName = "Instructor: " + "<span style=\"color:#08A3F5\">" + mCourse.getPublisher()+ "</span>";
            mInstructorTextView.setText(Html.fromHtml(instructorName));
        } else {
            mInstructorTextView.setVisibility(View.GONE);
        }


        String expDate = "";
        // Only the validity types "date", "viewingHours" and "days" give text. Any other type, or
        // an empty validity, leaves expDate empty and hides the view.
        if (!mCourse.getValidity().isEmpty()) {
            if (mCourse.getValidityType().equalsIgnoreCase("date")) {
                expDate = "Valid Till: " + "<span style=\"color:#08A3F5\">" + mCourse.getValidity() +"</span>";
            } else if (mCourse.getValidityType().equalsIgnoreCase("viewingHours")) {
                expDate = "Viewing Time: " + "<span style=\"color:#08A3F5\">" + mCourse.getValidity() + " hours" + "</span>";
            } else if (mCourse.getValidityType().equalsIgnoreCase("days")) {
                expDate = "Validity Period: " + "<span style=\"color:#08A3F5\">" + mCourse.getValidity() + " days" + "</span>";
            }

        }
        if (!expDate.isEmpty()) {
            mValidityTextView.setText(Html.fromHtml(expDate));
        }else{
            mValidityTextView.setVisibility(View.GONE);
        }

        if (!mShortDescription.isEmpty()) {
            // Mixed content is allowed on Lollipop and later, so http resources inside the short
            // description still load under the https base URL.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mShortDescriptionWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            String base_url;
            String orgUrl = getResources().getString(R.string.org_domain_name);
            if (!orgUrl.contains("http")) {
                base_url = "https://" + orgUrl;
            } else {
                base_url = orgUrl;
            }
            mShortDescriptionWebView.loadDataWithBaseURL(base_url,mShortDescription, "text/html", "UTF-8", null);
            mShortDescriptionWebView.setVisibility(View.VISIBLE);
        }

        if (mCourse.getUserCount() > 0) {
            String userCountString = "Enrolled Learners: " + "<span style=\"color:#08A3F5\">" + mCourse.getUserCount()+ "</span>";
            mUserCountTextView.setText(Html.fromHtml(userCountString));
        }

        // INVISIBLE, unlike GONE, keeps the preview button's space in the layout when there is no
        // sample.
        if (hasSample) {
            mCoursePreviewButton.setVisibility(View.VISIBLE);
        }else {
            mCoursePreviewButton.setVisibility(View.INVISIBLE);
        }

        mCourseBuyButton.setVisibility(View.VISIBLE);
        mCourseThumbnail.setImageUrl(mCourse.getThumbnailUrl(), mImageLoader);
        String mrp = mCourse.getMrp();

        // null unless the server returned a valid user report
        if (mBuyButtonLabel != null) { //here button label equals  status value
            mCourseBuyButton.setText(mBuyButtonLabel);
        } else {
            // A price or MRP of "0" makes the course an "ADD" item. Otherwise the text is "BUY",
            // the symbol and the price, for example "BUY $499" for symbol "$" and price "499".
            if (mCourse.getPrice().equals("0") || mrp.equals("0")) {
                mCourseBuyButton.setText("ADD");
            } else {
                mCourseBuyButton.setText("BUY " + mCurrencySymbol + mCourse.getPrice());
            }
        }

        mReviewsRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,false));
        // Nested scrolling is off because the list sits inside the NestedScrollView, so the outer
        // container does the scrolling.
        mReviewsRecyclerView.setNestedScrollingEnabled(false);

        setUpReviewUI();

        // Packages show their member courses in a grid whose column count comes from a resource.
        // Taps go back to onItemClick through this activity.
        if (isPackage) {
            mItemsLabel.setText(getString(R.string.package_items));
            mPackageCourseList.setLayoutManager(new GridLayoutManager(this,getResources().getInteger(R.integer.store_courses_columns_count_list)));
            mPackageCourseList.setNestedScrollingEnabled(false);
            CourseAdapter adapter = new CourseAdapter(StoreCourseDetailActivity.this,mPackageCoursesList,mCurrencySymbol,true,this);
            mPackageCourseList.setAdapter(adapter);
            mPackageCourseList.setVisibility(View.VISIBLE);
            mCourseItemsRecyclerView.setVisibility(View.GONE);
            mPackageTagTextView.setVisibility(View.VISIBLE);

        } else {

                mItemsLabel.setText(getString(R.string.course_items));

                mCourseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
                mCourseItemsRecyclerView.setNestedScrollingEnabled(false);

                // The multi-level list shows mCourseItems, with each item's sub-items as child
                // rows, and the package grid and tag are hidden.
                mCourseItemsListAdapter = new CourseItemsListAdapter(this,mCourseItems,mCourseItemsRecyclerView);
                mCourseItemsRecyclerView.setAdapter(mCourseItemsListAdapter);
                mCourseItemsRecyclerView.setToggleItemOnClick(false);
                mCourseItemsRecyclerView.setAccordion(false);
                mCourseItemsRecyclerView.openTill(0);
                mCourseItemsRecyclerView.setVisibility(View.VISIBLE);

                mPackageCourseList.setVisibility(View.GONE);
                mPackageTagTextView.setVisibility(View.GONE);

        }
        /*
         * Show the app bar after a short delay.
		 */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAppBarLayout.setVisibility(View.VISIBLE);
            }
        },500);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button goes through onBackPressed, so the same check for an
                // empty back stack applies.
                onBackPressed();
                return true;
            case R.id.store_cart_item:
                ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
                if (cartFragment.isCartEmpty()) {
                    Toast.makeText(this, getString(R.string.empty_cart_message), Toast.LENGTH_SHORT).show();
                } else {
                    cartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
                return true;
            case R.id.share:
                // A title exists only after a successful load. Sharing before that shows the error
                // toast.
                if (mTitle != null && mTitle.length() > 0) {
                    BranchUtil branchUtil = new BranchUtil();
                    branchUtil.shareProductLinkWithBranch(this, mTitle, mCourse.getWebUrlId(), "courses", mCourse.getThumbnailUrl());
                } else {
                    Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the course by web id. It returns "true" only when the description call and the review
     * call both answer 200 and parsing does not throw. Otherwise it returns "false".
     */
    private class getItemDataFromServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The content stays hidden until a successful result makes it visible again, so a
            // failed load shows only the toast.
            mMainContainer.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String response1 = "false";
            // Starts as an empty response with a null status code, so a thrown request leaves a
            // non-200 status and the parsing is skipped.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> requestParams = new HashMap<String, String>();
            if (mCountryCode != null) {
                requestParams.put("country", mCountryCode);
            }
            try {
                // The web id is URL-encoded, because it may come straight from a deep-link path
                // segment.
                serviceResponse = ApiClient.doGetRequest("courses/description/" + URLEncoder.encode(params[0],"UTF-8"), requestParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // Only the first entry of "data" is used. An empty array throws, which is
                    // caught below, and the load reports failure.
                    JSONObject resourceObject = jsonObject.getJSONArray("data").getJSONObject(0);
                    // mRatingsObj and allowReviews are updated only when "rating" is present.
                    // Otherwise they keep their earlier values.
                    if (resourceObject.has("rating")) {
                        mRatingsObj = resourceObject.getJSONObject("rating");
                        allowReviews = resourceObject.getJSONObject("galridex:resource").optBoolean("galridex:allowReviews", true);
                    }

                    if (jsonObject.has("userReport")) {
                        JSONObject userReport = jsonObject.getJSONObject("userReport");
                        // A missing "isValid" counts as valid. A missing "status" gives null,
                        // which keeps the buy button in add-to-cart mode.
                        boolean isValid = userReport.optBoolean("isValid", true);
                        if (isValid) {
                            mBuyButtonLabel = (userReport.optString("status", null));
                        }
                    }

                    hasSample = resourceObject.optBoolean("sampleAvailable", false);
                    // The sample ids are cleared first, so a course without samples does not keep
                    // the ids from an earlier load.
                    mSampleSectionIds = null;
                    if (hasSample && resourceObject.has("sampleSectionIds"))
                        mSampleSectionIds = resourceObject.getJSONArray("sampleSectionIds");

                    mCourse = Utility.parseCourseResponse(resourceObject,mCountryCode);
                    mShortDescription = resourceObject.getJSONObject("galridex:resource").optString("galridex:shortDescription","");

                    // The presence of "galridex:items" wins over a package course type. Only one of
                    // the two lists is filled.
                    if (resourceObject.getJSONObject("galridex:resource").has("galridex:items")) {
                        isPackage= false;
                        mCourseDataList = resourceObject.getJSONObject("galridex:resource").getJSONArray("galridex:items");
                        mCourseItems = new ArrayList<CourseTocEntity>();
                        // Builds a two-level tree. Each top-level entry may hold an "items" array
                        // whose entries become children marked as sub-items. Deeper levels are not
                        // read.
                        for(int i=0;i<mCourseDataList.length();i++) {
                            JSONObject object = mCourseDataList.getJSONObject(i);
                            CourseTocEntity entity = getCourseTocItems(object);
                            // The nested list is read only when "items" is really a JSON array.
                            // Any other value is ignored.
                            if (object.has("items") && (object.get("items") instanceof JSONArray)) {
                                JSONArray array = object.getJSONArray("items");
                                ArrayList<CourseTocEntity> subItems = new ArrayList<>();
                                for(int j=0;j<array.length();j++) {
                                    CourseTocEntity subItem = getCourseTocItems(array.getJSONObject(j));
                                    subItem.setSubItem(true);
                                    subItems.add(subItem);
                                }
                                entity.addChildren(subItems);
                            }
                            mCourseItems.add(entity);
                        }

                    } else if (mCourse.getCourseType().equalsIgnoreCase("package")) {
                        isPackage = true;
                        // Each element of "courses" is parsed as a full course and appended to
                        // mPackageCoursesList.
                        mCourseDataList = resourceObject.getJSONArray("courses");
                        for (int i = 0; i < mCourseDataList.length(); i++) {
                            mPackageCoursesList.add(Utility.parseCourseResponse(mCourseDataList.getJSONObject(i),mCountryCode));
                        }
                    }

                    mHowToUseHtml = resourceObject.getJSONObject("galridex:resource").optString("galridex:howtouse","");

                    // The same map is reused for the review request. Clearing it drops the country
                    // parameter, which this call does not send.
                    requestParams.clear();
                    requestParams.put("limit", "3");
                    requestParams.put("skip", "0");
                    // Fetches the first three reviews. The user's own review, if any, comes back
                    // separately as "userReview".
                    ServiceResponse response = ApiClient.doGetRequest("/courses/" + mCourse.getBookId() + "/description/reviews/get", requestParams);
                    if (response.getStatusCode() == 200) {
                        JSONObject mainObj = new JSONObject(response.getResponse());
                        processReviews(mainObj);
                        response1 = "true";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return response1;
        }

        /**
         * Turns one item JSON object into a content entry. "type", "id" and "title" are required,
         * and a missing one throws, which fails the whole load. Progress fields get fixed values,
         * and video items get seek position 0 and a videoType that defaults to "upload".
         */
        private CourseTocEntity getCourseTocItems(JSONObject object) throws JSONException {
            CourseTocEntity itemEntity = new CourseTocEntity(0);
            itemEntity.setType(object.getString("type"));
            itemEntity.setId(object.getString("id"));
            itemEntity.setTitle(object.getString("title"));
            itemEntity.setCompleted(false);
            itemEntity.setEnabled(true);
            itemEntity.setTotalTimeSpent(100);
            if(object.getString("type").equalsIgnoreCase("video")){
                itemEntity.setVideoSeekPosition(0L);
                itemEntity.setVideoType(object.optString("videoType","upload"));
            }
            itemEntity.setPostId("");
            itemEntity.setCommentId("");
            itemEntity.setPostInstruction(object.optString("instructions",""));
            itemEntity.setActivityDataJson("");
            return itemEntity;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            mProgressBar.setVisibility(View.GONE);
            if (aVoid.equals("true")) {
                mCourseDescription = mCourse.getDescription();
                // A description that is null, empty or exactly "{}" counts as absent, and its
                // section is hidden. Otherwise Jsoup reduces the HTML to the text of its body.
                if (mCourseDescription != null && mCourseDescription.length() > 0 && !(mCourseDescription.equals("{}"))) {
                    Document document = Jsoup.parse(mCourseDescription);
                    String bookDescription = document.body().text();
                    mDescriptionText.setText(bookDescription);
                }else{
                    findViewById(R.id.description_container).setVisibility(View.GONE);
                    findViewById(R.id.description_label).setVisibility(View.GONE);
                    findViewById(R.id.description_divider).setVisibility(View.GONE);
                }
                setUpUI();
                mMainContainer.setVisibility(View.VISIBLE);
            } else {
                // On failure the content container stays invisible from onPreExecute, and only the
                // progress bar is removed.
                Toast.makeText(StoreCourseDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onItemClick(BookEntity entity) {
        // Opens another instance of this screen for a package member, but only when it is
        // available for sale. Other taps do nothing.
        if(entity.isAvailableForMarket()){
            Intent intent = new Intent(this,StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL",entity.getWebUrlId());
            intent.putExtra("ITEM_TYPE",entity.getProductType());
            startActivity(intent);
        }
    }

    @Override
    public int getSkipCount() {
        return 0;
    }

    @Override
    public void loadMoreData(boolean isAllCommentLoaded) {

    }

    @Override
    public void postReview(String reviewStr, int rating) {
        if (mPostReviewTask != null) {
            mPostReviewTask.cancel(true);
        }
        mPostReviewTask = new PostReviewTask(rating);
        mPostReviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reviewStr);
    }

    private void processReviews(JSONObject response) throws JSONException {
        // The existing list is cleared instead of replaced, so any adapter already holding it sees
        // the new entries after it is refreshed.
        if (mReviewsList == null) {
            mReviewsList = new ArrayList<ReviewsEntity>();
        } else {
            mReviewsList.clear();
        }
        // Server timestamps are ISO-8601 with milliseconds and a literal Z, so the parser is
        // pinned to UTC and to the US locale.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The user's own review is added first and parsed as the user's own. Once this flag is
        // set, it stays true, because this method never clears it.
        if(response.has("userReview")) {
            isMyReviewFlag = true;
            JSONObject reviewObj = response.getJSONObject("userReview");
            ReviewsEntity reviewEntity = Utility.parseCourseReviews(reviewObj,sdf,isMyReviewFlag);
            mReviewsList.add(reviewEntity);
        }

        // "data" is required. When it is missing, a JSONException goes to the caller.
        JSONArray reviewArray = response.getJSONArray("data");
        for(byte i = 0; i < reviewArray.length(); i++) {
            JSONObject reviewObj = reviewArray.getJSONObject(i);
            ReviewsEntity reviewEntity = Utility.parseCourseReviews(reviewObj,sdf,false);
            mReviewsList.add(reviewEntity);
        }
    }

    /**
     * Posts a review with the rating and text, then fetches the first three reviews again. It
     * returns "true", "false" or "no_internet", and onPostExecute acts on that value.
     */
    public class PostReviewTask extends AsyncTask<String, Void, String> {
        int rating;
        private JSONObject mReviewsResponse;
        public PostReviewTask(int rating) {
            this.rating = rating;
        }
        @Override
        protected String doInBackground(String... params) {
            String response = "false";
            try {
                // Without a connection the task returns at once, and no request is made.
                if (!Utility.isInternetConnected(StoreCourseDetailActivity.this)) {
                    return "no_internet";
                }
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("rating", String.valueOf(rating));
                requestParams.put("text", params[0]);

                // The course id comes from mCourse, so a review can be posted only after the page
                // has loaded.
                serviceResponse = ApiClient.doPostRequest("/courses/" + mCourse.getBookId() + "/review/add", requestParams);
                if(serviceResponse.getStatusCode() == 200) {
                    requestParams.clear();
                    requestParams.put("limit", "3");
                    requestParams.put("skip", "0");
                    // The refreshed reviews are requested with the same limit and skip as the
                    // first load, so the page shows the same window of reviews.
                    ServiceResponse reviewResponse = ApiClient.doGetRequest("/courses/" + mCourse.getBookId() + "/description/reviews/get", requestParams);
                    if(reviewResponse.getStatusCode() == 200) {
                        JSONObject mainObj = new JSONObject(reviewResponse.getResponse());
                        // Only the raw JSON is kept here. It is parsed on the UI thread in
                        // onPostExecute.
                        mReviewsResponse = mainObj;
                        response = "true";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String aVoid) {
            super.onPostExecute(aVoid);
            // The sheet's submit button is re-enabled whatever the result, so the user can try
            // again after an error.
            if (mAddReviewBottomSheet != null) {
                mAddReviewBottomSheet.enableButton();
            }
            if (aVoid.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(StoreCourseDetailActivity.this);
                finish();
            } else if (aVoid.equals("true")) {
                if (mAddReviewBottomSheet != null) {
                    mAddReviewBottomSheet.dismiss();
                }
                // The shared review list is refilled here on the UI thread, then redrawn.
                try {
                    processReviews(mReviewsResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setUpReviewUI();
            } else if(aVoid.equals("no_internet")) {
                if (mAddReviewBottomSheet != null) {
                    mAddReviewBottomSheet.dismiss();
                }
                Toast.makeText(StoreCourseDetailActivity.this, getString(R.string.no_internet_connection2), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(StoreCourseDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }

    }
}
