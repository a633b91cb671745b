/*
 * Loads the assessments of the store package open in StorePackageDetailActivity and shows them in
 * a grid with a progress bar. The constructor captures the package id, onCreateView builds the
 * grid, and onActivityCreated attaches an adapter over the static list. That method starts an
 * AssessmentLoadTask only when the list is empty. The task fetches and parses entries off the main
 * thread into its own list, then on the main thread appends them to the shared list and refreshes
 * the adapter. onDestroyView clears the list and cancels the task, so the next view starts a new
 * load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.utility.AppUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galridex.reader.adapters.StorePackageDetailPageAssessmentListAdapter;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import resources.IdResources;
import resources.IntegerResources;
import resources.LayoutIds;

public class AssessmentListFragment extends Fragment {

	public Activity activity;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    private StorePackageDetailPageAssessmentListAdapter adapter;
    /**
     * Static, so one list is shared by every instance and outlives any single view. onDestroyView
     * empties it, and onActivityCreated treats a non-empty list as already loaded.
     */
    public static ArrayList assessmentList = new ArrayList();
    private AssessmentLoadTask loadTask;
    String packageId;

    /**
     * The package id is read once, when the fragment is built, so a later change to the activity's
     * field does not reach this instance.
     */
    public AssessmentListFragment() {
        packageId = StorePackageDetailActivity.currentPackageId;
    }
    
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already set recyclerView; the adapter starts with whatever
        // the shared list holds, possibly nothing.
        adapter = new StorePackageDetailPageAssessmentListAdapter(assessmentList);
        recyclerView.setAdapter(adapter);
        // An empty list means nothing was loaded since the last clear, so fetch. Otherwise reuse
        // the cached entries and only hide the spinner.
        if (assessmentList.size() == 0) {
            loadTask = new AssessmentLoadTask();
            loadTask.execute(packageId);
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.bookstore_books_fragment, container, false);
        recyclerView = v.findViewById(IdResources.bs_books_gridview);
        progressBar = v.findViewById(IdResources.bookstore_progress_bar);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), this.getResources().getInteger(IntegerResources.assessment_catagory_columns));
        recyclerView.setLayoutManager(layoutManager);
        return v;
    }
    
	@Override
    public void onDestroyView() {
        recyclerView = null;
        // Emptying the shared list here makes the next onActivityCreated fetch again instead of
        // showing stale entries.
        assessmentList.clear();
        if (loadTask != null) {
            // A cancelled AsyncTask does not get onPostExecute, so handleResult does not run after
            // the view is gone.
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }
	
    private class AssessmentLoadTask extends AsyncTask<String, String, String> {

        /**
         * Filled on the background thread and read only in handleResult on the main thread, so the
         * shared list is changed only from the main thread here.
         */
        private final ArrayList loaded = new ArrayList();

		@Override protected String doInBackground(String... args) {
            return (fetchAssessments(args));
        }

		@Override protected void onPostExecute(String result) {
            handleResult(result);
        }

        /**
         * Always returns null; the parsed entries are handed over through loaded. The response
         * starts as a placeholder with the default code, so a caught exception leaves that code to
         * be checked in place of a real one.
         */
        protected String fetchAssessments(String... args) {
        	ServiceResponse response = new ServiceResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
        	// Path is relative and carries the package id, e.g. id "p42" gives
        	// "packages/p42/assessments"; no query parameters are sent.
        	String query = "packages/" + args[0] + "/assessments";
            Map<String, String> queryParams = new HashMap<String, String>();
            try {
                response =  ApiClient.doGetRequest(query, queryParams);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
                
            int statusCode = response.getStatusCode();

            if (statusCode == HttpURLConnection.HTTP_OK) {
                AssessmentEntity assessment;
 				try {
                    // Expects an object whose "data" array holds items with a "galridex:resource"
                    // object. A JSONException at any item ends the loop but keeps the items
                    // already added.
                    JSONObject res = new JSONObject(response.getResponse());
                    JSONArray jAssessments = res.getJSONArray("data");
                    JSONObject jAssessment;
                    JSONObject reource;
                    for (int index = 0; index < jAssessments.length(); index++) {
                        assessment = new AssessmentEntity();
                        jAssessment = jAssessments.getJSONObject(index);
                        reource = jAssessment.getJSONObject("galridex:resource");
                        // Only title, publisher and question count come from the server; title is
                        // required (getString throws), the other two default to "". Id, author and
                        // thumbnail stay blank, and discount and MRP are fixed at "0".
                        assessment.setAssessmentId("");
                        assessment.setAuthor("");
                        assessment.setPublisher(reource.optString("galridex:publisher", ""));
                        assessment.setTitle(reource.getString("galridex:title"));
                        assessment.setThumbnailUrl("");
                        assessment.setTotalQuestionCount(reource.optString("galridex:totalQuestions", ""));
                        assessment.setDiscount("0");
                        assessment.setMrp("0");
                        loaded.add(assessment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
 		
        /**
         * Runs on the main thread after fetchAssessments. It appends the new entries to the shared
         * list and pushes the list to the adapter only when it has at least one entry.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            assessmentList.addAll(loaded);
            if (assessmentList != null) {
                if (assessmentList.size() > 0) {
                 adapter.upDateEntries(assessmentList);
                }
            }
        }

    }
}
