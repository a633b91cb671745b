/*
 * Shows a paged grid of store items for one type, query, level and sort order. onCreate reads
 * these from the intent and starts the first load; each LoadStoreItemListTask moves the offset
 * forward by PAGE_SIZE before it fetches, then appends the page or moves the offset back on
 * failure. The offset lives both in the instance field mSkip and in the static skip shared by all
 * instances, and onResume copies the first into the second. The static loadItems also gives
 * StoreCategoryActivity its first page.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreEndLevelItemRecyclerViewAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All items of one store row ("More"), or of an offer that points at a list: a grid paged
 * PAGE_SIZE items at a time from the subFilters endpoint, in the row's sort order.
 */
public class StoreEndLevelItemListActivity extends AppCompatActivity {

    /**
     * Items requested per page, and the step the offset moves by.
     */
    public static final int PAGE_SIZE = 12;

    /** The skip of the page loaded last; the adapter compares it with its item count. */
    public static int skip;

    public String mType = "";
    /**
     * Kept so that onDestroy can cancel the most recent load.
     */
    public LoadStoreItemListTask mLoadStoreItemListTask;

    private String mQueryData = "{}";
    private int mLevel;
    private String mSortBy;
    private String mSortDir;
    private String mCountryCode;
    private ProgressBar mFooterProgressBar;
    private TextView mNoDataTextView;
    private StoreEndLevelItemRecyclerViewAdapter mAdapter;
    /**
     * This screen's offset of the last requested page, copied back into the static skip on resume.
     */
    private int mSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_items_grid_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("ITEMS_TITLE"));
        }
        // A missing or empty type becomes courses, which also picks the parser used in loadItems.
        mType = valueOr(getIntent().getStringExtra("ITEMS_TYPE"), "courses");
        mQueryData = valueOr(getIntent().getStringExtra("QUERY_DATA"), "{}");
        mLevel = getIntent().getIntExtra("ITEM_LEVEL", 1);
        mSortBy = getIntent().getStringExtra("SORT_BY");
        mSortDir = getIntent().getStringExtra("SORT_DIR");
        SessionUtility session = SessionUtility.getInstance(this);
        if (session.isCountryCodeRequired()) {
            mCountryCode = session.getCountryCode();
        }
        mFooterProgressBar = (ProgressBar) findViewById(R.id.store_footer_progress_bar);
        mNoDataTextView = (TextView) findViewById(R.id.no_data_text);
        RecyclerView list = (RecyclerView) findViewById(R.id.store_items_list);
        list.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_columns_count_list)));
        mAdapter = new StoreEndLevelItemRecyclerViewAdapter(this, new ArrayList<BookEntity>(), mType);
        list.setAdapter(mAdapter);
        // Starting one page below zero makes the first onPreExecute land on 0: -12 + 12 = 0, then
        // 12, 24 for later pages.
        skip = -PAGE_SIZE;
        mLoadStoreItemListTask = new LoadStoreItemListTask(false);
        mLoadStoreItemListTask.execute("");
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static skip may hold another instance's offset, so this screen puts its own back
        // when it returns to the front.
        skip = mSkip;
    }

    @Override
    protected void onDestroy() {
        if (mLoadStoreItemListTask != null) {
            // cancel(true) interrupts the request, and a cancelled task never reaches
            // onPostExecute, so no views are touched after destruction.
            mLoadStoreItemListTask.cancel(true);
        }
        super.onDestroy();
    }

    private static String valueOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * One page of store items of a type, as the subFilters endpoint lists them; null when the
     * server could not be reached or answered an error.
     */
    public static ArrayList<BookEntity> loadItems(String type, String queryData, String level, int skip,
                                                  String sortBy, String sortDir, String countryCode) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("queryData", queryData);
        // Pages are chosen by position: skip 24 with limit 12 asks for items 25 to 36.
        params.put("limit", "" + PAGE_SIZE);
        params.put("skip", "" + skip);
        params.put("isVerticalFilters", "false");
        params.put("categoryLevel", level);
        params.put("apiVersion", "6");
        // Empty sort values are left out just like null ones, while an empty country code is still
        // sent.
        if (sortBy != null && !sortBy.isEmpty()) {
            params.put("sortBy", sortBy);
        }
        if (sortDir != null && !sortDir.isEmpty()) {
            params.put("sortDir", sortDir);
        }
        if (countryCode != null) {
            params.put("country", countryCode);
        }
        try {
            ServiceResponse response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", params);
            if (response == null || response.getStatusCode() != 200) {
                return null;
            }
            // Items sit in the data array inside the sub-home object; a missing key throws and is
            // returned as null, just like a failed request.
            JSONArray data = new JSONObject(response.getResponse()).getJSONObject("sub-home").getJSONArray("data");
            ArrayList<BookEntity> items = new ArrayList<BookEntity>();
            for (int i = 0; i < data.length(); i++) {
                // Courses have their own parser; every other type goes through the product parser,
                // which also receives the type.
                if (type.equalsIgnoreCase("courses")) {
                    items.add(Utility.parseCourseResponse(data.getJSONObject(i), countryCode));
                } else {
                    items.add(Utility.parseProductResponse(data.getJSONObject(i), type, countryCode));
                }
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Loads the next page; isNextPage is true when the adapter asks for more. */
    public class LoadStoreItemListTask extends AsyncTask<String, Void, ArrayList<BookEntity>> {

        /**
         * Decides what an empty page means: on the first page it shows the no-data message, on a
         * later page it just appends nothing.
         */
        private final boolean isNextPage;

        public LoadStoreItemListTask(boolean isNextPage) {
            this.isNextPage = isNextPage;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so mSkip already holds the new offset
            // when the request reads it.
            skip = skip + PAGE_SIZE;
            mSkip = skip;
            mFooterProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<BookEntity> doInBackground(String... params) {
            return loadItems(mType, mQueryData, "" + mLevel, mSkip, mSortBy, mSortDir, mCountryCode);
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> items) {
            mFooterProgressBar.setVisibility(View.GONE);
            // Cleared on every outcome, errors included.
            StoreEndLevelItemRecyclerViewAdapter.isLoading = false;
            if (items == null) {
                // A failed page is handed back: a failure at offset 24 sets both offsets to 12, so
                // the next attempt asks for 24 again.
                mSkip = mSkip - PAGE_SIZE;
                skip = mSkip;
                mNoDataTextView.setText(getString(R.string.error_message));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else if (items.isEmpty() && !isNextPage) {
                mNoDataTextView.setText(getString(R.string.no_data_found));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else {
                mNoDataTextView.setVisibility(View.GONE);
                mAdapter.upDateEntries(items);
            }
        }
    }
}
