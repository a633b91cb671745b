package com.galridex.reader.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A library tab listing the titles of the user's own items of one type (GET
 * v1/users/circleData/get), the tab title (argument TAB_TITLE) choosing the filter.
 */
abstract class OwnedItemListFragment extends Fragment {

    private ListView mList;
    private ProgressBar mProgressBar;
    private TextView mNoContentText;
    private final ArrayList<String> mTitles = new ArrayList<>();

    /** The item type the server lists ("assessments", "videos"). */
    abstract String itemType();

    /** The server filter of a tab ("" for all). */
    abstract String filterFor(String tabTitle);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.library_item_list_fragment, container, false);
        mList = root.findViewById(R.id.library_items_list);
        mProgressBar = root.findViewById(R.id.library_items_progress_bar);
        mNoContentText = root.findViewById(R.id.library_items_no_content_text);
        mList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, mTitles));
        String tab = getArguments() == null ? "" : getArguments().getString("TAB_TITLE", "");
        new LoadTask(requireContext().getApplicationContext(), filterFor(tab)).execute();
        return root;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<String>> {
        private final Context context;
        private final String filter;

        LoadTask(Context context, String filter) {
            this.context = context;
            this.filter = filter;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(context)) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put("type", itemType());
            params.put("filter", filter);
            params.put("limit", "500");
            params.put("skip", "0");
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/circleData/get", params, true);
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                JSONArray data = new JSONObject(response.getResponse()).getJSONObject("data").getJSONArray("data");
                ArrayList<String> titles = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    titles.add(data.getJSONObject(i).getJSONObject("galridex:resource").optString("galridex:title"));
                }
                return titles;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<String> titles) {
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (titles == null || titles.isEmpty()) {
                mNoContentText.setText(titles == null ? R.string.no_internet_connection : R.string.no_items_message);
                mNoContentText.setVisibility(View.VISIBLE);
                return;
            }
            mTitles.clear();
            mTitles.addAll(titles);
            ((ArrayAdapter<?>) mList.getAdapter()).notifyDataSetChanged();
        }
    }
}
