/*
 * Lists store items of one type in a grid, either from a list passed in the arguments or through
 * paged search requests, and opens a detail screen when an item is tapped. onCreateView inflates
 * the views, restores the paging offset and keeps the arguments. onActivityCreated then either
 * starts a SearchTask in search mode or builds the adapter from ITEM_LIST. Each SearchTask moves
 * skip forward by one page of 12 before loading. It sends the query, type, level, country and
 * paging to the organization's sub-filter endpoint and parses the items. On the UI thread it
 * appends them, or moves skip back after a network failure. The instance is retained, and skip is
 * also written to the saved-state bundle.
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
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.AnalyticsTracker;
import com.galridex.reader.utility.AppUtils;
import com.galridex.reader.utility.SessionUtility;

import java.io.IOException;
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

import mycourses.StoreItemsAdapter;

public class SearchFragment extends Fragment implements StoreItemsAdapter.ItemClickListener {

    private StoreItemsAdapter adapter;
    /**
     * Offset of the latest requested page, moved in steps of 12 to match the limit sent.
     */
    private int skip = 0;
    /**
     * Picks both the request's type and the detail screen opened on a tap; compared ignoring case.
     */
    public String itemType = "";

    private Bundle arguments;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView noDataText;

    public SearchTask searchTask;
    private String categoryLevel = "";
    Activity activity;
    private SessionUtility session;
    private ApplicationLevel appLevel;

    private String country;
    /**
     * JSON text sent as queryData; flavour builds add a filter key to it.
     */
    private String queryData = "";
    private boolean isSearch = false;
    private String searchQuery = "";

    @Override
    public void onItemClick(BookEntity item) {
        // Any exception while building or sending the analytics event is swallowed, so the tap
        // still navigates.
        try {
            JSONObject props = new JSONObject();
            props.put(AnalyticsTracker.EventKeys.INSTANCE.itemIdKey(), item.bookId);
            props.put(AnalyticsTracker.EventKeys.INSTANCE.sourceKey(), "search_bar");
            props.put(AnalyticsTracker.EventKeys.INSTANCE.isPackageKey(), itemType.equalsIgnoreCase("packages"));
            if (item.isProductVariant())
                props.put(AnalyticsTracker.EventKeys.INSTANCE.isVariantKey(), true);
            else
                props.put(AnalyticsTracker.EventKeys.INSTANCE.isVariantKey(), false);
            props.put(AnalyticsTracker.EventKeys.INSTANCE.viewTypeKey(), "vertical");
            props.put(AnalyticsTracker.EventKeys.INSTANCE.priceKey(), item.getPrice());
            props.put(AnalyticsTracker.EventKeys.INSTANCE.categoryKey(), item.getCategory());
            AnalyticsTracker.Analytics2.trackEvent(AnalyticsTracker.AnalyticsProvider.INSTANCE.itemClickedEvent(), props);
        } catch (Exception e) {

        }

        // A type outside these five names opens nothing.
        if (itemType.equalsIgnoreCase("courses")) {
            Intent courseIntent = AppUtils.getCourseDetailIntent(activity);
            courseIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
            activity.startActivity(courseIntent);

        } else if (itemType.equalsIgnoreCase("eBooks")) {
            Intent bookIntent = new Intent(activity, StoreBookDetailActivity.class);
            bookIntent.putExtra("BOOK_WEB_URL", item.getWebUrlId());
            activity.startActivity(bookIntent);
        } else if (itemType.equalsIgnoreCase("packages")) {

            Intent intent = new Intent(activity, StorePackageDetailActivity.class);
            intent.putExtra("PACKAGE_URL", item.getWebUrlId());
            activity.startActivity(intent);
        } else if (itemType.equalsIgnoreCase("assessments")) {
            Intent intent = new Intent(activity, StoreAssessmentDetailActivity.class);
            // Assessments pass the whole item rather than its web URL id.
            intent.putExtra("BOOK_Entity", item);
            activity.startActivity(intent);
        } else if (itemType.equalsIgnoreCase("videos")) {
            Intent videosIntent = new Intent(activity, StoreVideoDetailActivity.class);
            videosIntent.putExtra("VIDEO_WEB_URL", item.getWebUrlId());
            activity.startActivity(videosIntent);
        }
    }

    public class SearchTask extends AsyncTask<String, Void, ArrayList> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before loading, so search mode's start value of -12 makes the
            // first request use skip 0.
            skip = skip + 12;
            ((SearchActivity) getActivity()).setLoading(true);

        }

        @Override
        protected ArrayList doInBackground(String... params) {
            return loadItems(params);
        }

        /**
         * Returns null on a network failure and an empty list on a status or JSON failure. A JSON
         * error partway through the data keeps the items parsed before it.
         */
        protected ArrayList loadItems(String... params) {
            ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_STATUS);
            Map<String, String> params1 = new HashMap<>();
            try {
                // The package name picks a filter value added to queryData. If queryData is not
                // valid JSON, the exception is caught and queryData is left out of the request.
                if (getResources().getString(StringRes.packageName).contains("gate")) {
                    JSONObject object = new JSONObject(queryData);
                    object.put("galridex:resource.galridex:filter1","gate");
                    params1.put("queryData", object.toString());
                }
                else if(getResources().getString(StringRes.packageName).contains("mba")){
                    JSONObject object = new JSONObject(queryData);
                    object.put("galridex:resource.galridex:filter1","mba");
                    params1.put("queryData", object.toString());
                }
                else
                    params1.put("queryData", queryData);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // The search text is sent only in search mode.
            if(isSearch)
                params1.put("searchQuery", searchQuery);
            params1.put("type", itemType);
            params1.put("limit", "12");
            // Example: the second page is sent with skip "12" and limit "12".
            params1.put("skip", skip + "");
            params1.put("isVerticalFilters", "false");
            params1.put("categoryLevel", categoryLevel + "");
            params1.put("apiVersion", "6");

            if (country != null) {
                params1.put("country", country);
            }

            try {
                response = ApiClient.sendRequest("bs/organizations/" + appLevel.getOrgId() + "/subFilters" + "/v3", params1);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                // Null marks a network failure, so showItems moves skip back.
                return null;
            }

            ArrayList<BookEntity> list = new ArrayList<>();

            // A non-200 status returns an empty list, which shows the no-data text. Courses are
            // parsed with the session and its currency, and other types by parseStoreItem.
            if (response.getStatusCode() == 200) {
                // everything ok
                try {
                    JSONObject jsondata = new JSONObject(response.getBody());
                    JSONArray data = jsondata.getJSONObject("sub-home").getJSONArray("data");
                    if (itemType.equalsIgnoreCase("courses")) {
                        for (byte i = 0; i < data.length(); i++) {
                            JSONObject jobj = data.getJSONObject(i);
                            list.add(AppUtils.parseCourse(session, jobj, country, session.getCurrency()));
                        }
                    } else {
                        for (byte i = 0; i < data.length(); i++) {
                            JSONObject jobj = data.getJSONObject(i);
                            list.add(AppUtils.parseStoreItem(jobj, itemType, country));
                        }
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList list) {
            showItems(list);
        }

        /**
         * Example: a failed second page moved skip from 0 to 12 in onPreExecute, and the null
         * result brings it back to 0, so the next load asks for the same page.
         */
        protected void showItems(ArrayList items) {
            // Only update the views while the fragment is attached
            if (getActivity() != null && isAdded()) {
                ((SearchActivity) getActivity()).setLoading(false);
                progressBar.setVisibility(View.GONE);
                if (items != null) {
                    if (items.size() > 0) {
                        noDataText.setVisibility(View.GONE);
                        adapter.addItems(items);
                    } else {
                        // Localized text, with the key name passed as the second argument.
                        noDataText.setText(appLevel.getLocalizedString(StringRes.no_data_found, "no_data_found"));
                        noDataText.setVisibility(View.VISIBLE);
                    }
                } else {
                    skip = skip - 12;
                    Toast.makeText(activity, appLevel.getLocalizedString(StringRes.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
                // Clears the adapter's shared static loading flag once any load finishes, whatever
                // the result.
                if (StoreItemsAdapter.isLoading) {
                    StoreItemsAdapter.isLoading = false;
                }
            }
        }
    }

    public int getSkip() {
        return skip;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appLevel = ApplicationLevel.getInstance();
        session = SessionUtility.getInstance(activity);
        if (session.isCountryEnabled())
            country = session.getCountry();
        if (arguments != null && arguments.containsKey("IS_SEARCH")) {
            isSearch = true;
            // Search mode starts from an empty JSON object "{}" at category level 1.
            queryData = new JSONObject().toString();
            categoryLevel = "1";
            // Starts one page back, the task advances skip before loading
            skip = -12;
            itemType = arguments.getString("ITEM_TYPE");
            searchQuery = arguments.getString("SEARCH_QUERY");
            // Search mode starts with an empty adapter that SearchTask results are appended to.
            adapter = new StoreItemsAdapter(activity, new ArrayList(), this, this);
            recyclerView.setAdapter(adapter);
            if (searchTask != null) {
                searchTask.cancel(true);
            }
            searchTask = new SearchTask();
            // Uses the thread-pool executor, so it does not wait behind other AsyncTasks on the
            // serial executor.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            // List mode makes no request here; the type, query and level are kept for later
            // SearchTask loads.
            if (arguments != null && arguments.containsKey("ITEM_LIST")) {
                ArrayList items = (ArrayList) arguments.getSerializable("ITEM_LIST");
                itemType = arguments.getString("ITEM_TYPE");

                queryData = arguments.getString("OUERY_DATA");
                categoryLevel = arguments.getString("ITEM_LEVEL");
                adapter = new StoreItemsAdapter(activity, items, this, this);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields survive a configuration change, while views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.store_items_grid_view,
                container, false);

        // Restores skip from the saved state, otherwise resets it to 0, even on a retained
        // instance.
        if (savedInstanceState != null) {
            skip = savedInstanceState.getInt("skip");
        } else {
            skip = 0;
        }
        recyclerView = (RecyclerView) view.findViewById(IdResources.store_items_list);
        progressBar = (ProgressBar) view.findViewById(IdResources.store_footer_progress_bar);
        noDataText = (TextView) view.findViewById(IdResources.no_data_text);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(IntegerResources.store_columns_count_list)));
        // Kept for onActivityCreated, which runs after this and picks the mode from it.
        arguments = getArguments();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps a pending result from reaching views being torn down.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView when the view is recreated.
        outState.putInt("skip", skip);
    }
}
