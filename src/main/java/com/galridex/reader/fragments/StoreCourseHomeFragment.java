/*
 * Lists the course categories of the org's store and opens a category screen when one is tapped.
 * onViewCreated starts LoadCategoriesTask, which asks the server for the org's level-0 course
 * categories, using the org id that ApplicationLevel holds. It keeps each group with a non-empty
 * title as a level-1 StoreCategoryEntity. Back on the main thread it shows an error or no-course
 * message, or sets a StoreItemVerticalListAdapter. The fragment itself is the adapter's click
 * listener, so taps come back to onItemClick, which builds the StoreCategoryActivity intent.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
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

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Courses tab of the "filterview" store theme: the course categories (level 1), each opening
 * its StoreCategoryActivity.
 */
public class StoreCourseHomeFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ProgressBar mProgressBar;
    private TextView mNoDataTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList = (RecyclerView) view.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
        mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task starts only once the views exist, because its onPostExecute writes to them.
        new LoadCategoriesTask().execute();
    }

    @Override
    public void onItemClick(StoreCategoryEntity category) {
        Intent intent = new Intent(getActivity(), StoreCategoryActivity.class);
        // The extras describe a query from the top: empty query JSON "{}" and an empty breadcrumb
        // list. The level and title come from the tapped category, whose level the loader set to
        // 1.
        intent.putExtra("ITEM_TYPE", "courses");
        intent.putExtra("ITEM_LEVEL", category.getLevel());
        intent.putExtra("ITEM_TITLE", category.getTitle());
        intent.putExtra("QUERY_DATA", "{}");
        intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>());
        startActivity(intent);
    }

    private class LoadCategoriesTask extends AsyncTask<Void, Void, ArrayList<StoreCategoryEntity>> {

        @Override
        protected ArrayList<StoreCategoryEntity> doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "courses");
            params.put("queryData", "{}");
            // The request asks for level 0, while every entity built from the answer is marked
            // level 1.
            params.put("level", "0");
            try {
                ServiceResponse response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/categories/level", params);
                if (response == null || response.getStatusCode() != 200) {
                    return null;
                }
                // The body is a bare JSON array of groups. Each group's _id object holds the title
                // under the dotted key galridex:resource.galridex:filter1, which optString reads
                // as one literal key, not as a path.
                JSONArray result = new JSONArray(response.getResponse());
                ArrayList<StoreCategoryEntity> categories = new ArrayList<StoreCategoryEntity>();
                for (int i = 0; i < result.length(); i++) {
                    String title = result.getJSONObject(i).getJSONObject("_id").optString("galridex:resource.galridex:filter1", "");
                    // Groups whose title is absent or empty are skipped, so the list can be
                    // shorter than the array. A group without an _id object makes getJSONObject
                    // throw, which ends the whole load as null.
                    if (!title.isEmpty()) {
                        StoreCategoryEntity category = new StoreCategoryEntity();
                        category.setTitle(title);
                        // optInt yields 0 when count is absent or not a number.
                        category.setCount(result.getJSONObject(i).optInt("count"));
                        category.setLevel(1);
                        categories.add(category);
                    }
                }
                return categories;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<StoreCategoryEntity> categories) {
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (categories == null || categories.isEmpty()) {
                // null (request failure or parse error) shows the generic error. An empty list,
                // including one where every title was empty, shows the no-course text.
                mNoDataTextView.setText(getString(categories == null ? R.string.error_message : R.string.no_course_found));
                mNoDataTextView.setVisibility(View.VISIBLE);
                return;
            }
            mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(), categories, StoreCourseHomeFragment.this));
        }
    }
}
