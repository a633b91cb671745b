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
import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** The assessments of the package on StorePackageDetailActivity, from /packages/<id>/assessments. */
public class BookstorePackageDetailPageAssessmentListFragment extends Fragment {

    private RecyclerView mList;
    private ProgressBar mProgressBar;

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
        new LoadAssessmentsTask().execute(StorePackageDetailActivity.packageId);
    }

    private class LoadAssessmentsTask extends AsyncTask<String, Void, ArrayList<AssessmentEntity>> {

        @Override
        protected ArrayList<AssessmentEntity> doInBackground(String... packageId) {
            ArrayList<AssessmentEntity> assessments = new ArrayList<AssessmentEntity>();
            try {
                ServiceResponse response = ApiClient.doGetRequest("/packages/" + packageId[0] + "/assessments", new HashMap<String, String>());
                if (response != null && response.getStatusCode() == 200) {
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        BookEntity parsed = Utility.parseProductResponse(data.getJSONObject(i), "assessments", null);
                        AssessmentEntity assessment = new AssessmentEntity();
                        assessment.setTitle(parsed.getTitle());
                        assessment.setPublisher(parsed.getPublisher());
                        assessment.setThumbnailUrl(parsed.getThumbnailUrl());
                        assessments.add(assessment);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return assessments;
        }

        @Override
        protected void onPostExecute(ArrayList<AssessmentEntity> assessments) {
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mList.setAdapter(new StorePackageDetailPageAssessmentListAdapter(assessments));
        }
    }
}
