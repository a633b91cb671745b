/*
 * Shows the user's wish list in pages of 12 and opens the course screen for a tapped item. Loads
 * run as FetchWishListTask on the thread-pool executor, with skip and loading shared between the
 * activity, the adapter callbacks and the task. A paged load advances skip by 12 before its
 * request and takes the 12 back on failure. The public static refreshNeeded flag makes onResume
 * clear the list and reload from the start. The session supplies the country sent with each
 * request and the currency passed to the adapter.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import res.IdResources;
import res.LayoutIds;
import res.StringRes;

import mycourses.CourseListAdapter;

public class MyWishListActivity extends AppCompatActivity
        implements CourseListAdapter.CourseClickListener {

    /**
     * When true, the next onResume clears the list and starts a full load. onCreate clears it
     * because its own first load already covers the refresh.
     */
    public static boolean refreshNeeded = false;
    /**
     * Raw list shared with the adapter. onResume clears it, and pages are appended through
     * adapter.addItems.
     */
    private final ArrayList items = new ArrayList();
    private ApplicationLevel appLevel = null;
    /**
     * Offset sent as "skip", moving in steps of 12. For example, it is 0 for the first page and 12
     * for the second.
     */
    private int skip = 0;
    private ShimmerFrameLayout shimmerLayout;
    private CourseListAdapter adapter;
    private boolean loading = false;
    private ProgressBar progressBar;
    public FetchWishListTask loadTask;
    private LinearLayoutCompat emptyLayout;
    private AppCompatTextView errorMessageView;
    private SessionUtility session;
    /**
     * Stays null when the session has no country; the "country" request parameter is then left
     * out.
     */
    private String country;

    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void openBook(BookEntity course) {
        // Opens the course screen built by AppUtils with the item's web URL id and product type.
        Intent i = AppUtils.getCourseIntent(this);
        i.putExtra("COURSE_WEB_URL", course.getWebUrlId());
        i.putExtra("ITEM_TYPE", course.getProductType());
        startActivity(i);
    }

    @Override
    public int getSkip() {
        return skip;
    }

    @Override
    public void loadWishList(boolean paging) {
        this.loading = paging;
        // A running fetch is cancelled, so its onPostExecute does not run and only the new task's
        // result is shown.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new FetchWishListTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        if (appLevel.isSecureModeEnabled())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(LayoutIds.activity_purchase_history);
        final RecyclerView recyclerView = (RecyclerView) findViewById(IdResources.recycler_view);
        shimmerLayout = (ShimmerFrameLayout) findViewById(IdResources.shimmer_layout_vertical);
        progressBar = (ProgressBar) findViewById(IdResources.footer_progress_bar);
        emptyLayout = (LinearLayoutCompat) findViewById(IdResources.ll_empty);
        AppCompatTextView titleView = (AppCompatTextView) findViewById(IdResources.txt_title);
        errorMessageView = (AppCompatTextView) emptyLayout.findViewById(IdResources.txt_error_message);
        AppCompatImageView backButton = (AppCompatImageView) findViewById(IdResources.back);
        progressBar = (ProgressBar) findViewById(IdResources.footer_progress_bar);

        titleView.setText(appLevel.getLocalizedString(StringRes.wishlist, "wishlist"));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        session = SessionUtility.getInstance(this);
        if (session.hasCountry())
            country = session.getCountry();
        String currency = session.getCurrency();
        // Falls back to the currency_symbol string resource when the session has no currency.
        if (currency.isEmpty()) {
            currency = getResources().getString(StringRes.currency_symbol);
        }
        adapter = new CourseListAdapter(this, items, currency, false, this);
        recyclerView.setAdapter(adapter);
        if (items.size() == 0) {
            // The flag is cleared because a full load starts here, so the onResume that follows
            // does not start a second one.
            if (MyWishListActivity.refreshNeeded)
                MyWishListActivity.refreshNeeded = false;
            loadWishList(false);
        }

        backButton.setOnClickListener((view) -> goBack(view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets skip and the list before a full load, so the refreshed wish list replaces the old
        // rows.
        if (refreshNeeded) {
            refreshNeeded = false;
            skip = 0;
            items.clear();
            loadWishList(false);
        }
    }

    public class FetchWishListTask extends AsyncTask<Void, Void, ArrayList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            emptyLayout.setVisibility(View.GONE);
            errorMessageView.setVisibility(View.GONE);
            // A paged load moves skip forward 12 before the request. A full load resets it to 0
            // but leaves the adapter's items as they are.
            if (loading) {
                skip = skip + 12;
                shimmerLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                shimmerLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Returns the parsed list, or null after a failed request, a non-200 response or a
         * JSONException.
         */
        @Override
        protected ArrayList doInBackground(Void... params) {

            ServiceResponse serviceResponse = new ServiceResponse("", AppUtils.DEFAULT_STATUS_CODE);
            Map<String, String> uriMap = new HashMap<>();
            uriMap.put("limit", "12");
            uriMap.put("skip", skip + "");
            if (country != null)
                uriMap.put("country", country);

            try {
                serviceResponse = ApiClient.doGetRequest("wishlist/get", uriMap, true);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            final int responseCode = serviceResponse.getStatusCode();
            ArrayList data = new ArrayList<>();
            if (responseCode == 200) {
                final String responseData = serviceResponse.getResponse();
                try {
                    JSONArray jsonArray = (new JSONObject(responseData)).getJSONArray("data");
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // Each entry is turned into a BookEntity by AppUtils, using the session,
                        // the country and the session's pricing preference.
                        data.add(AppUtils.parseBookEntity(session, jsonObject, country, session.getPricingPreference()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

            } else {
                return null;
            }

            return data;
        }

        @Override
        protected void onPostExecute(final ArrayList data) {
            progressBar.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.GONE);
            loading = false;
            // A null result means failure, while an empty list is success with no new rows. On
            // failure the decrement only happens once skip is at least 12, so a failed first page
            // leaves skip at 0 instead of -12.
            if (data != null) {

                adapter.addItems(data);
                // The empty state appears only when the adapter holds no items at all after the
                // page is added.
                if (adapter.getItemCount() == 0) {
                    errorMessageView.setText(appLevel.getLocalizedString(StringRes.no_data_my_wishlist, "no_data_my_wishlist"));
                    errorMessageView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // A failed page is requested again next time instead of being skipped.
                if (skip >= 12)
                    skip = skip - 12;
                Toast.makeText(MyWishListActivity.this, appLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // The static CourseListAdapter.isLoading flag is cleared after every completed fetch,
            // whether it succeeded or failed.
            if (CourseListAdapter.isLoading)
                CourseListAdapter.isLoading = false;
        }
    }
}
