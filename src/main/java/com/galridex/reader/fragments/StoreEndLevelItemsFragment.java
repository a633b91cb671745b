/*
 * Shows a grid of store items of one type at the last category level, adding a page of MAX_ITEMS
 * at a time. In search mode (IS_SEARCH argument) onActivityCreated starts a LoadStoreItemListTask
 * at once. Otherwise it shows the ITEM_LIST passed in and keeps its type, query data and level for
 * later pages. Each task run adds MAX_ITEMS to skip before requesting, sends the query (tagged
 * with a filter when the packageName resource contains "gate" or "mba"), and parses courses or
 * other products. It then appends the results, or rolls skip back on a network failure. Clicks
 * open a detail activity chosen by the item type.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.adapters.StoreEndLevelItemGridViewAdapter2;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreEndLevelItemsFragment extends Fragment implements StoreEndLevelItemGridViewAdapter2.OnItemClickListener {

	// Page size for each store request
	private static final int MAX_ITEMS = 12;

	private RecyclerView mItemGridView;
	private ProgressBar mFooterProgressBar;
	private StoreEndLevelItemGridViewAdapter2 mAdapter;
	/**
	 * Set only in list mode, from the ITEM_LIST argument.
	 */
	ArrayList<BookEntity> mItemsList;
	private TextView mNoDataTextView;
	Bundle args;
	public LoadStoreItemListTask mLoadStoreItemListTask;
	public String mType = "";
	/**
	 * Paging offset, saved in instance state and raised by MAX_ITEMS before each request.
	 */
	private int skip = 0;
	private String mQueryData = "";
	private String mLevel = "";
	private boolean isSearch = false;
	private String mSearchQuery = "";
	private SessionUtility mPrefs;
	private String mCountryCode;
	/**
	 * Captured in onAttach and used for preferences, the adapter, toasts and starting detail
	 * activities.
	 */
	Activity parentActivity;

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		parentActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps its fields, including skip and the running task, across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the paging offset is written to the saved state.
		outState.putInt("skip", skip);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.store_items_grid_view, container,
				false);
		// Restores the saved offset when recreated, otherwise starts at 0.
		if (savedInstanceState != null) {
			skip = savedInstanceState.getInt("skip");
		} else {
			skip = 0;
		}
		mItemGridView = (RecyclerView) view.findViewById(R.id.store_items_list);
		mFooterProgressBar = (ProgressBar) view.findViewById(R.id.store_footer_progress_bar);
		mNoDataTextView = (TextView) view.findViewById(R.id.no_data_text);

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
				getResources().getInteger(R.integer.store_columns_count_list));
		mItemGridView.setLayoutManager(gridLayoutManager);

		// Arguments are read here and interpreted in onActivityCreated.
		args = getArguments();

		return view;
	}

	/**
	 * Reads the paging offset that the next task run will advance.
	 */
	public int getSkip() {
		return skip;
	}

	/**
	 * Replaces the paging offset; the next task run adds MAX_ITEMS to this value before
	 * requesting.
	 */
	public void setSkip(int skip1) {
		skip = skip1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPrefs = SessionUtility.getInstance(parentActivity);
		if(mPrefs.isCountryCodeRequired()){
			mCountryCode = mPrefs.getCountryCode();
		}

		// Search mode: empty query data, level "1" and an empty adapter, with the first page
		// fetched immediately.
		if (args != null && args.containsKey("IS_SEARCH")) {
			isSearch = true;
			mQueryData = new JSONObject().toString();
			mLevel = "1";
			// Starts one step below zero so the increment in onPreExecute gives offset 0 for the
			// first request.
			skip = -MAX_ITEMS;
			mType = args.getString("ITEM_TYPE");
			mSearchQuery = args.getString("SEARCH_QUERY");
			mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, new ArrayList<BookEntity>(), this, this);
			mItemGridView.setAdapter(mAdapter);
			if (mLoadStoreItemListTask != null) {
				mLoadStoreItemListTask.cancel(true);
			}

			mLoadStoreItemListTask = new LoadStoreItemListTask();
			mLoadStoreItemListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {

			// List mode makes no request here; the grid starts with the passed items.
			if (args != null && args.containsKey("ITEM_LIST")) {
				mItemsList = (ArrayList<BookEntity>) args.getSerializable("ITEM_LIST");
				mType = args.getString("ITEM_TYPE");
				mQueryData = args.getString("OUERY_DATA");
				mLevel = args.getString("ITEM_LEVEL");
				mAdapter = new StoreEndLevelItemGridViewAdapter2(parentActivity, mItemsList, this, this);
				mItemGridView.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling here runs onCancelled, which resets the adapter's loading flag.
		if (mLoadStoreItemListTask != null) {
			mLoadStoreItemListTask.cancel(true);
		}
		super.onDestroyView();
	}

	public class LoadStoreItemListTask extends AsyncTask<String, String, ArrayList<BookEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// In list mode skip starts at 0, so the first run requests offset 12, the page after
			// the passed items.
			skip = skip + MAX_ITEMS;
			mFooterProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<BookEntity> doInBackground(String... params) {
			
			ServiceResponse serviceResponses = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			
			Map<String, String> params1 = new HashMap<String, String>();
			try {
				// For "gate" or "mba" builds, the query is copied and tagged with that filter
				// value. If the query cannot be parsed, the exception is ignored and queryData is
				// not added.
				if(getResources().getString(R.string.packageName).contains("gate")){
						JSONObject json = new JSONObject(mQueryData);
						json.put("galridex:resource.galridex:filter1","gate");
						params1.put("queryData", json.toString());
				}else if(getResources().getString(R.string.packageName).contains("mba")){
					JSONObject json = new JSONObject(mQueryData);
					json.put("galridex:resource.galridex:filter1","mba");
					params1.put("queryData", json.toString());
				}else{
					params1.put("queryData", mQueryData);
				}
			}catch (Exception e){

			}
			// searchQuery is sent only in search mode.
			if (isSearch) {
				params1.put("searchQuery", mSearchQuery);
			}
			params1.put("type", mType);
			params1.put("limit", "" + MAX_ITEMS);
			params1.put("skip", "" + skip);
			params1.put("isVerticalFilters", "false");
			params1.put("categoryLevel", "" + mLevel);
			params1.put("apiVersion", "6");
			if (mCountryCode != null){
				params1.put("country", mCountryCode);
			}
			try {
				// Network exceptions return null, which onPostExecute treats as a failure.
				serviceResponses = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", params1);

			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			int responseCode = serviceResponses.getStatusCode();

			ArrayList<BookEntity> items = new ArrayList<BookEntity>();
			BookEntity entity;
			if (responseCode == 200) {
				try {
					JSONObject response = new JSONObject(serviceResponses.getResponse());
					JSONObject subHome = response.getJSONObject("sub-home");
					JSONArray data = subHome.getJSONArray("data");
					// Courses use the course parser; every other type uses the product parser with
					// mType.
					if (mType.equalsIgnoreCase("courses")) {

						for (byte i = 0; i < data.length(); i++) {
							JSONObject jobj = data.getJSONObject(i);
							entity = Utility.parseCourseResponse(jobj, mCountryCode);
							items.add(entity);
						}

					} else {

						for (byte i = 0; i < data.length(); i++) {
							JSONObject jobj = data.getJSONObject(i);
							entity = Utility.parseProductResponse(jobj, mType, mCountryCode);
							items.add(entity);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return items;
		}

		@Override
		protected void onCancelled(ArrayList<BookEntity> items) {
			// Runs instead of onPostExecute after cancel, so the loading flag is cleared here.
			StoreEndLevelItemGridViewAdapter2.isLoading = false;
		}

		@Override
		protected void onPostExecute(ArrayList<BookEntity> items) {
			mFooterProgressBar.setVisibility(View.GONE);
			if (items != null) {

				// An empty page shows the no-data label but leaves earlier entries and the
				// advanced skip in place.
				if (items.size() > 0) {
					mNoDataTextView.setVisibility(View.GONE);
					mAdapter.upDateEntries(items);

				} else {
					mNoDataTextView.setText(getString(R.string.no_data_found));
					mNoDataTextView.setVisibility(View.VISIBLE);
				}

			} else {

				// Undoes the increment from onPreExecute so the same page is requested next time.
				skip = skip - MAX_ITEMS;
				Toast.makeText(parentActivity, parentActivity.getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();
			}

			if(StoreEndLevelItemGridViewAdapter2.isLoading == true)
			{
				StoreEndLevelItemGridViewAdapter2.isLoading = false;
			}
		}
	}

	@Override
	public void onItemClick(BookEntity entity) {
		// Type names match case-insensitively, and an unknown type opens nothing. Assessments pass
		// the whole entity, while the others pass only its web URL id.
		if (mType.equalsIgnoreCase("courses")) {
			Intent intent = new Intent(parentActivity,StoreCourseDetailActivity.class);
			intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
			parentActivity.startActivity(intent);
		} else if (mType.equalsIgnoreCase("eBooks")) {
			Intent intent = new Intent(parentActivity,StoreBookDetailActivity.class);
			intent.putExtra("BOOK_WEB_URL", entity.getWebUrlId());
			parentActivity.startActivity(intent);
		} else if (mType.equalsIgnoreCase("packages")) {
			Intent intent = new Intent(parentActivity,StorePackageDetailActivity.class);
			intent.putExtra("PACKAGE_URL", entity.getWebUrlId());
			parentActivity.startActivity(intent);
		} else if (mType.equalsIgnoreCase("assessments")) {
			Intent intent = new Intent(parentActivity,StoreAssessmentDetailActivity.class);
			intent.putExtra("BOOK_Entity", entity);
			parentActivity.startActivity(intent);
		} else if (mType.equalsIgnoreCase("videos")) {
			Intent intent = new Intent(parentActivity,StoreVideoDetailActivity.class);
			intent.putExtra("VIDEO_WEB_URL", entity.getWebUrlId());
			parentActivity.startActivity(intent);
		}
	}
}
