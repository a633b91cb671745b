/*
 * Opens one level deeper in the store's category tree. onCreate adds this category's title to the
 * inherited filter query under the current level's key, then a background task asks the categories
 * endpoint for the next level's titles. If any come back, they are shown as a category list that
 * carries the extended query and breadcrumb. If none do, the first page of matching items is
 * fetched and shown as an item grid, or a no-data message when it is empty.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One store category (ITEM_TITLE at level ITEM_LEVEL, under the filters of QUERY_DATA): its
 * sub-categories when it has any (StoreCategoriesFragment), otherwise its items
 * (StoreEndLevelItemsFragment, which pages on from the first page loaded here).
 */
public class StoreCategoryActivity extends AppCompatActivity {

    private String mType;
    private int mLevel;
    /**
     * The inherited QUERY_DATA with this level's filter added; it is sent to both requests and
     * passed to the child screen.
     */
    private String mQueryData;
    /**
     * Titles of the ancestor categories; a missing extra becomes an empty list, so this is never
     * null after onCreate.
     */
    private ArrayList<String> mBreadCrum;
    private String mCountryCode;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String title = getIntent().getStringExtra("ITEM_TITLE");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        mNoDataTextView = (TextView) findViewById(R.id.no_data_text);
        mType = getIntent().getStringExtra("ITEM_TYPE");
        // Levels below 1 are raised to 1, and the level picks the key: level 2 with title
        // "Science" adds "galridex:resource.galridex:filter2": "Science" to the query.
        mLevel = Math.max(1, getIntent().getIntExtra("ITEM_LEVEL", 1));
        mBreadCrum = getIntent().getStringArrayListExtra("BREAD_CRUM");
        if (mBreadCrum == null) {
            mBreadCrum = new ArrayList<String>();
        }
        SessionUtility session = SessionUtility.getInstance(this);
        if (session.isCountryCodeRequired()) {
            mCountryCode = session.getCountryCode();
        }
        try {
            String query = getIntent().getStringExtra("QUERY_DATA");
            // A null or empty query starts a fresh object; malformed JSON lands in the catch, and
            // the query becomes an empty object without even this level's filter.
            JSONObject queryObj = query == null || query.isEmpty() ? new JSONObject() : new JSONObject(query);
            queryObj.put("galridex:resource.galridex:filter" + mLevel, title);
            mQueryData = queryObj.toString();
        } catch (JSONException e) {
            mQueryData = "{}";
        }
        // After a recreation the fragment manager restores the fragment shown before, so loading
        // again would replace it.
        if (savedInstanceState == null) {
            new LoadCategoryTask().execute(title);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void show(Fragment fragment) {
        // commitAllowingStateLoss lets a result that arrives after the state was saved still be
        // shown, though that transaction is lost if the state is later restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.store_fragment_container, fragment).commitAllowingStateLoss();
    }

    /** Loads the sub-categories; with none, the first page of the category's items. */
    private class LoadCategoryTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Filled on the background thread and read in onPostExecute; items stays null unless no
         * sub-categories were found.
         */
        private final ArrayList<StoreCategoryEntity> categories = new ArrayList<StoreCategoryEntity>();
        private ArrayList<BookEntity> items;

        @Override
        protected Boolean doInBackground(String... titles) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", mType);
            params.put("queryData", mQueryData);
            params.put("level", "" + mLevel);
            try {
                ServiceResponse response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", params);
                if (response == null || response.getStatusCode() != 200) {
                    return false;
                }
                JSONArray result = new JSONArray(response.getResponse());
                // Every child shares one breadcrumb list: the inherited titles plus this
                // category's title.
                ArrayList<String> breadCrum = new ArrayList<String>(mBreadCrum);
                breadCrum.add(titles[0]);
                // Child titles come from the next level's key inside each result's _id object, so
                // level 1 reads filter2.
                String key = "galridex:resource.galridex:filter" + (mLevel + 1);
                for (int i = 0; i < result.length(); i++) {
                    String title = result.getJSONObject(i).getJSONObject("_id").optString(key, "");
                    // A missing key gives an empty string and a JSON null gives the text null, so
                    // both are skipped.
                    if (!title.isEmpty() && !title.equals("null")) {
                        StoreCategoryEntity category = new StoreCategoryEntity();
                        category.setTitle(title);
                        category.setCount(result.getJSONObject(i).optInt("count"));
                        category.setLevel(mLevel + 1);
                        category.setQueryData(mQueryData);
                        category.setBreadCrum(breadCrum);
                        categories.add(category);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // With no sub-categories this is an end level, so items are fetched from skip 0 with
            // no sort order; a null list means the request failed.
            if (categories.isEmpty()) {
                items = StoreEndLevelItemListActivity.loadItems(mType, mQueryData, "" + mLevel, 0, null, null, mCountryCode);
                return items != null;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The task can outlive the activity, so nothing is drawn or committed once the
            // activity is finishing or destroyed.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (!ok) {
                mNoDataTextView.setText(getString(R.string.error_message));
                mNoDataTextView.setVisibility(View.VISIBLE);
                return;
            }
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", mType);
            if (!categories.isEmpty()) {
                StoreCategoriesFragment fragment = new StoreCategoriesFragment();
                args.putSerializable("ITEM_VRT_LIST", categories);
                args.putStringArrayList("BREAD_CRUM", categories.get(0).getBreadCrum());
                args.putString("QUERY_DATA", mQueryData);
                args.putInt("ITEM_LEVEL", mLevel + 1);
                fragment.setArguments(args);
                show(fragment);
            } else if (items.isEmpty()) {
                mNoDataTextView.setText(getString(R.string.no_data_found));
                mNoDataTextView.setVisibility(View.VISIBLE);
            } else {
                StoreEndLevelItemsFragment fragment = new StoreEndLevelItemsFragment();
                args.putSerializable("ITEM_LIST", items);
                args.putString("OUERY_DATA", mQueryData);
                // Unlike the category branch, the level goes as a string and holds the current
                // level, not the next one.
                args.putString("ITEM_LEVEL", "" + mLevel);
                fragment.setArguments(args);
                show(fragment);
            }
        }
    }
}
