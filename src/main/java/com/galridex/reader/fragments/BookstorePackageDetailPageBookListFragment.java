package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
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
 * The courses or e-books (ITEM_TYPE) of the package on StorePackageDetailActivity, from
 * /packages/<id>/courses or /packages/<id>/books.
 */
public class BookstorePackageDetailPageBookListFragment extends Fragment {

    private RecyclerView mList;
    private ProgressBar mProgressBar;
    private String mType;
    private String mCountryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_videos_grid_layout, container, false);
        mList = (RecyclerView) view.findViewById(R.id.videos_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.video_progress_bar);
        mList.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count_extra)));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mType = getArguments() != null ? getArguments().getString("ITEM_TYPE", "courses") : "courses";
        SessionUtility session = SessionUtility.getInstance(getActivity());
        if (session.isCountryCodeRequired()) {
            mCountryCode = session.getCountryCode();
        }
        new LoadItemsTask().execute(StorePackageDetailActivity.packageId);
    }

    private class LoadItemsTask extends AsyncTask<String, Void, ArrayList<BookEntity>> {

        @Override
        protected ArrayList<BookEntity> doInBackground(String... packageId) {
            ArrayList<BookEntity> items = new ArrayList<BookEntity>();
            Map<String, String> params = new HashMap<String, String>();
            if (mCountryCode != null) {
                params.put("country", mCountryCode);
            }
            String path = mType.equals("eBooks") ? "books" : "courses";
            try {
                ServiceResponse response = ApiClient.doGetRequest("/packages/" + packageId[0] + "/" + path, params);
                if (response != null && response.getStatusCode() == 200) {
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        if (mType.equals("eBooks")) {
                            items.add(Utility.parseProductResponse(data.getJSONObject(i), "eBooks", mCountryCode));
                        } else {
                            items.add(Utility.parseCourseResponse(data.getJSONObject(i), mCountryCode));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<BookEntity> items) {
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mList.setAdapter(new StorePackageDetailPageBookListAdapter(getActivity(), items, mType));
        }
    }
}
