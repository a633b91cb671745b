/*
 * Shows a grid of store items of one product type, loaded in pages of 12 from an
 * organization-scoped API. The adapter calls loadCourses to start the first or next page and
 * getOffset to read the current position; each call cancels any running CourseLoader before
 * starting a new one on the thread pool. The loader's onPreExecute moves the offset and picks the
 * spinner, doInBackground requests and parses one page, and onPostExecute appends the items or
 * shows a toast on failure. openCourse starts the course screen for a tapped item.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uf.IdResources;
import uf.IntegerResources;
import uf.LayoutIds;
import uf.StringRes;

import vg.ApiClient;
import vg.ApiResponse;

import mycourses.CourseListAdapter;

public class CourseStoreFragment extends Fragment implements CourseListAdapter.CourseClickListener {

    private RecyclerView courseRecycler;
    /**
     * Passed to the adapter at construction; its size decides whether onActivityCreated starts the
     * first load.
     */
    private final ArrayList courses = new ArrayList();
    private TextView emptyText;
    public CourseLoader loadTask;
    private CourseListAdapter courseAdapter;
    private ProgressBar progressBar;
    private ProgressBar footerProgress;

    /**
     * Sent as the type parameter; stays "courses" unless ITEM_TYPE is given, and also picks the
     * empty-list message.
     */
    public String courseType = "courses";

    private String country;
    /**
     * Skip value of the page being requested; changed only in onPreExecute.
     */
    private int offset = 0;
    private boolean loadingMore = false;
    private SessionUtility session;
    private ApplicationLevel app;

    @Override
    public void openCourse(BookEntity courseItem) {
        Intent courseIntent = AppUtils.getCourseIntent(getActivity());
        courseIntent.putExtra("COURSE_WEB_URL", courseItem.getWebUrlId());
        courseIntent.putExtra("ITEM_TYPE", courseItem.getProductType());
        startActivity(courseIntent);
    }

    @Override
    public int getOffset() {
        return offset;
    }

    /**
     * isPaging is true for the next page and false to start over; a cancelled loader may still
     * finish doInBackground, but AsyncTask does not run onPostExecute for a cancelled task.
     */
    @Override
    public void loadCourses(boolean isPaging) {
        loadingMore = isPaging;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new CourseLoader();
        // The thread pool lets the new loader run while a cancelled one is still finishing,
        // instead of queueing behind it.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // app is set in onAttach, which runs before this callback.
        if (getActivity() != null) {
            getActivity().setTitle(app.getLocalizedString(StringRes.store, "store"));
        }

        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey("ITEM_TYPE")) {
                courseType = args.getString("ITEM_TYPE");
            }
        }

        session = SessionUtility.getInstance(getActivity());

        if (session.hasCountry()) {
            country = session.getCountry();
        }

        // An empty stored currency symbol falls back to the app's resource symbol.
        String currency = session.getCurrencySymbol();

        if (currency.isEmpty()) {
            currency = getResources().getString(StringRes.currency_symbol);
        }

        courseAdapter = new CourseListAdapter(getActivity(), courses, currency, false, this);
        courseRecycler.setAdapter(courseAdapter);
        // A non-empty list means this instance already loaded items, so they are shown without a
        // new request.
        if (courses.size() == 0) {
            loadCourses(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        app = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(LayoutIds.store_courses_fragment, container, false);
        courseRecycler =  layout.findViewById(IdResources.course_items_list);
        progressBar = layout.findViewById(IdResources.course_progress_bar);
        footerProgress = layout.findViewById(IdResources.course_footer_progress_bar);
        emptyText = layout.findViewById(IdResources.no_data_text);

        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(IntegerResources.store_courses_columns_count_list));
        courseRecycler.setLayoutManager(gridLayoutManager);

        return layout;
    }

    /**
     * Loads one page; returns null on a network or JSON error and an empty list on a non-200
     * status.
     */
    public class CourseLoader extends AsyncTask<Void, Void, ArrayList> {

        protected ArrayList doInBackground(Void... voids) {

            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
            Map params = new HashMap();
            params.put("type", courseType);
            // The page size of 12 matches the step onPreExecute adds to offset: the second page
            // sends skip 12, the third skip 24.
            params.put("limit", "" + 12);
            params.put("skip", "" + offset);
            params.put("isVerticalFilters", "true");
            // Sends an empty JSON object, "{}", as queryData.
            params.put("queryData", new JSONObject().toString());
            params.put("categoryLevel", "" + 1 + "");
            params.put("apiVersion", "6");

            if (country != null) {
                params.put("country", country);
            }

            try {
                // The endpoint path embeds the organization id from ApplicationLevel.
                response = ApiClient.request("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return null;
            }

            ArrayList books = new ArrayList();

            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {

                try {
                    // Items are read from the data array inside the sub-home object; a missing key
                    // throws JSONException and the page counts as failed.
                    JSONObject jsonObject = new JSONObject(response.getBody());
                    JSONObject subHome = jsonObject.getJSONObject("sub-home");
                    JSONArray data = subHome.getJSONArray("data");
                    for (byte i = 0; i < data.length(); ++i) {
                        BookEntity book = AppUtils.parseBookEntity(session, data.getJSONObject(i), country, session.getStoreCurrency());
                        books.add(book);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return books;
        }

        protected void onPostExecute(ArrayList books) {

            // The fragment may be detached by the time the result arrives; then no view is
            // touched.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            footerProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            loadingMore = false;

            if (books != null) {
                // The empty message appears only when the adapter has no items after this page is
                // added, so an empty later page keeps the earlier items visible.
                courseAdapter.addItems(books);
                if (courseAdapter.getItemCount() == 0) {
                    if (courseType.equalsIgnoreCase("courses")) {
                        emptyText.setText(app.getLocalizedString(StringRes.no_course_found, "no_course_found"));
                    } else {
                        emptyText.setText(app.getLocalizedString(StringRes.no_data_found, "no_data_found"));
                    }
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                // Request and parse failures both end here with a generic toast.
                Toast.makeText(getActivity(), app.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // Clears the adapter's static refresh flag once any load finishes, whether or not it
            // succeeded.
            if (CourseListAdapter.refreshPending) {
                CourseListAdapter.refreshPending = false;
            }
        }

        protected void onPreExecute() {

            super.onPreExecute();
            emptyText.setVisibility(View.GONE);

            // Paging adds 12 before the request, so offset always equals the skip value sent: from
            // 0, two paging loads send 12, then 24; a fresh load resets it to 0.
            if (loadingMore) {
                offset = offset + 12;
                progressBar.setVisibility(View.GONE);
                footerProgress.setVisibility(View.VISIBLE);
            } else {
                offset = 0;
                progressBar.setVisibility(View.VISIBLE);
                footerProgress.setVisibility(View.GONE);
            }
        }
    }
}
