/*
 * Shows a paged grid of store items of one type (default "courses") fetched 12 at a time from the
 * organization's subFilters endpoint. loadMoreData cancels any running LoadStoreCourseListTask and
 * starts a new one. Its onPreExecute moves or resets skip according to mLoadMoreFlag, and
 * doInBackground builds the query and parses "sub-home" → "data" into BookEntity items.
 * onPostExecute hands the page to the CourseAdapter, rolls skip back on a network failure and
 * clears the adapter's static isLoading flag. The adapter calls back onItemClick to open a course
 * detail screen and getSkipCount to read the current offset.
 */
package com.galridex.reader.fragments;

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
import com.galridex.reader.activity.HomeScreenOverlayActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.CourseAdapter;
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

public class StoreCoursesFragment extends Fragment implements CourseAdapter.OnItemClickListener {

	private RecyclerView mItemsRecyclerView;
	private ProgressBar mProgressBar, mFooterProgressBar;
	private CourseAdapter mAdapter;
	private Bundle mArgs;
	/**
	 * List handed to the adapter at creation; a first load starts only while it is empty.
	 */
	private ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
	/**
	 * Only one task is meant to be live: loadMoreData cancels the previous one before replacing
	 * it.
	 */
	public LoadStoreCourseListTask mLoadStoreCourseListTask;
	public String mType = "courses";
	/**
	 * Offset of the page last requested, moved in steps of 12 to match the "limit" parameter.
	 */
	private int skip = 0;
	/**
	 * Empty means an empty JSON object is sent as queryData instead.
	 */
	private String mQueryData = "";
	private int mLevel = 1;
	private String mSortDir = "-1";
	private String mSortBy = "createdDate";
	private SessionUtility mPrefs;
	/**
	 * Stays null unless the session requires a country code; when set, it is sent as "country" and
	 * passed to the item parser.
	 */
	private String mCountryCode;
	private TextView mNoItemTextLabel;
	/**
	 * Set by loadMoreData, read by onPreExecute to append or reload, and cleared when a load
	 * finishes.
	 */
	private boolean mLoadMoreFlag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.store_courses_fragment, container, false);
		mItemsRecyclerView = (RecyclerView) view.findViewById(R.id.course_items_list);
		mProgressBar = (ProgressBar) view.findViewById(R.id.course_progress_bar);
		mFooterProgressBar = (ProgressBar) view.findViewById(R.id.course_footer_progress_bar);
		mNoItemTextLabel = (TextView) view.findViewById(R.id.no_data_text);

		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
				getResources().getInteger(R.integer.store_courses_columns_count_list));
		mItemsRecyclerView.setLayoutManager(gridLayoutManager);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Store");
		mArgs = getArguments();
		// The ITEM_TYPE argument replaces the default "courses" type used in requests and in the
		// empty-list message.
		if (mArgs != null && mArgs.containsKey("ITEM_TYPE")) {
			mType = mArgs.getString("ITEM_TYPE");
		}

		mPrefs = SessionUtility.getInstance(getActivity());
		if(mPrefs.isCountryCodeRequired()){
			mCountryCode = mPrefs.getCountryCode();
		}
		String currencySymbol = mPrefs.getCurrencySymbol();
		// Falls back to the app's resource symbol when the session holds none.
		if (currencySymbol.isEmpty()){
			currencySymbol = this.getResources().getString(R.string.currency_symbol);
		}
		mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySymbol, false, this);
		mItemsRecyclerView.setAdapter(mAdapter);

		// Skips the initial request when the list already holds items, so recreating the view does
		// not reload.
		if (mItemsList.size() == 0) {
			loadMoreData(false);
		}
		showStoreGuide();
	}

	private void showStoreGuide() {
		// The flag is cleared before the overlay starts, so the guide opens once.
		if(mPrefs.isUserGuideShownOnStore())
		{
			mPrefs.updateUserGuideFlagForStore(false);
			startActivity(new Intent(getActivity(), HomeScreenOverlayActivity.class));
		}
	}

	@Override
	public void onItemClick(BookEntity book) {
		Intent intent = new Intent(getActivity(),StoreCourseDetailActivity.class);
		intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
		intent.putExtra("ITEM_TYPE", book.getProductType());
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask does not run onPostExecute, so the adapter's static isLoading flag
		// is reset here instead.
		if (mLoadStoreCourseListTask != null) {
			mLoadStoreCourseListTask.cancel(true);
			CourseAdapter.isLoading = false;
		}
		super.onDestroy();
	}

	@Override
	public int getSkipCount() {
		return skip;
	}

	public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mNoItemTextLabel.setVisibility(View.GONE);
			// Load-more advances the offset, e.g. 12 → 24, and shows the footer spinner. A fresh
			// load resets it to 0 and shows the main spinner.
			if (mLoadMoreFlag) {
				skip = skip + 12;
				mProgressBar.setVisibility(View.GONE);
				mFooterProgressBar.setVisibility(View.VISIBLE);
			} else {
				skip = 0;
				mProgressBar.setVisibility(View.VISIBLE);
				mFooterProgressBar.setVisibility(View.GONE);
			}
		}
		@Override
		protected ArrayList<BookEntity> doInBackground(Void... params) {

			// Starts with a non-200 status. A network exception returns null so the error
			// message is shown.
			ServiceResponse serviceResponses = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> params1 = new HashMap<String, String>();
			params1.put("type", mType);
			params1.put("limit", "12");
			// Reads skip as already adjusted by onPreExecute on the main thread.
			params1.put("skip", "" + skip);
			params1.put("isVerticalFilters", "true");
			if (mQueryData.length() > 0) {
				params1.put("queryData", mQueryData);
			} else {
				params1.put("queryData", new JSONObject().toString());
			}
			params1.put("categoryLevel", "" + mLevel);
			params1.put("sortBy", mSortBy);
			params1.put("sortDir", mSortDir);
			params1.put("apiVersion", "6");
			if (mCountryCode != null){
				params1.put("country", mCountryCode);
			}
			try {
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

			if (responseCode == 200) {
				try {
					JSONObject response = new JSONObject(serviceResponses.getResponse());
					JSONObject subHome = response.getJSONObject("sub-home");
					JSONArray data = subHome.getJSONArray("data");
					for (byte i = 0; i < data.length(); i++) {
						JSONObject jobj = data.getJSONObject(i);
						// Each item is parsed with the country code, which may be null.
						BookEntity entity = Utility.parseCourseResponse(jobj, mCountryCode);
						items.add(entity);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Null only on a network exception. A non-200 status gives an empty list, and a JSONException part way
			// through keeps the items parsed so far.
			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<BookEntity> items) {
			mFooterProgressBar.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			mLoadMoreFlag = false;

			if (items != null) {
				// The empty message checks the adapter's total count, so an empty later page does
				// not show it when earlier items exist.
				mAdapter.upDateEntries(items);

				if (mAdapter.getItemCount() == 0) {
					if (mType.equalsIgnoreCase("courses")) {
						mNoItemTextLabel.setText(getString(R.string.no_course_found));
					} else {
						mNoItemTextLabel.setText(getString(R.string.no_data_found));
					}
					mNoItemTextLabel.setVisibility(View.VISIBLE);
				}
			}else{
				// Undoes the step from onPreExecute so the next load-more retries the same page,
				// e.g. a failed request at 24 returns skip to 12. A failed fresh load stays at 0.
				if (skip > 0) {
					skip = skip - 12;
				}

				Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();

			}

			// Clears the adapter's static isLoading flag so another load can be requested.
			if(CourseAdapter.isLoading == true)
			{
				CourseAdapter.isLoading = false;
			}
		}
	}

	/**
	 * true appends the next page; false reloads from offset 0.
	 */
	public void loadMoreData(boolean value) {
		mLoadMoreFlag = value;
		if (mLoadStoreCourseListTask != null) {
			mLoadStoreCourseListTask.cancel(true);
		}
		mLoadStoreCourseListTask = new LoadStoreCourseListTask();
		mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
