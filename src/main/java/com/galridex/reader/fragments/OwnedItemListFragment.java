/*
 * Loads up to 500 of the user's own items of one type for a library tab and shows them in a
 * vertical list. onCreateView binds the list, progress bar and empty-text views, then starts
 * LoadTask with the application context and the filter that filterFor derives from the tab title.
 * LoadTask fetches the items off the main thread. Back on the main thread it either shows a
 * no-connection or no-items message or hands the items to adapterFor. Subclasses supply itemType,
 * filterFor and adapterFor, and mList is package-visible for them.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A library tab of the user's own items of one type (GET v1/users/circleData/get), the tab title
 * (argument TAB_TITLE) choosing the filter; each tab shows the items through its own adapter.
 */
abstract class OwnedItemListFragment extends Fragment {

    RecyclerView mList;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;

    /** The item type the server lists ("assessments", "videos"). */
    abstract String itemType();

    /** The server filter of a tab ("" for all). */
    abstract String filterFor(String tabTitle);

    /** The tab's adapter over the server's items (each an "_id" and its "galridex:resource"). */
    abstract RecyclerView.Adapter<?> adapterFor(String tabTitle, JSONArray items);

    String tabTitle() {
        // A missing arguments bundle and a missing TAB_TITLE key both yield an empty title, and
        // that empty title is what filterFor and adapterFor then receive.
        return getArguments() == null ? "" : getArguments().getString("TAB_TITLE", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.library_owned_items_fragment, container, false);
        mList = root.findViewById(R.id.library_items_recycler);
        mProgressBar = root.findViewById(R.id.library_items_progress_bar);
        mNoContentText = root.findViewById(R.id.library_items_no_content_text);
        mList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The application context is passed rather than the fragment's, so the background work
        // holds a context that outlives this view. The filter is fixed here, at view creation.
        new LoadTask(requireContext().getApplicationContext(), filterFor(tabTitle())).execute();
        return root;
    }

    private class LoadTask extends AsyncTask<Void, Void, JSONArray> {
        private final Context context;
        private final String filter;

        LoadTask(Context context, String filter) {
            this.context = context;
            this.filter = filter;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            // Being offline returns null, the same as a failed request, so onPostExecute shows the
            // no-connection text in both cases.
            if (!Utility.isInternetConnected(context)) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put("type", itemType());
            params.put("filter", filter);
            // Only one page is asked for (skip 0, limit 500), so at most 500 items reach the list.
            params.put("limit", "500");
            params.put("skip", "0");
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                // The items sit at data.data of the body. A missing key or malformed JSON throws
                // into the catch below, and the result is null.
                return new JSONObject(response.getResponse()).getJSONObject("data").getJSONArray("data");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONArray items) {
            // The task can finish after the fragment is detached, and the view and resource calls
            // below need an attached fragment, so it stops here.
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (items == null || items.length() == 0) {
                // null (offline, non-200 or unparsable body) shows the no-internet text, while an
                // empty array shows the no-items text. The progress bar is hidden either way.
                mNoContentText.setText(items == null ? R.string.no_internet_connection : R.string.no_items_message);
                mNoContentText.setVisibility(View.VISIBLE);
                return;
            }
            mList.setAdapter(adapterFor(tabTitle(), items));
        }
    }
}
