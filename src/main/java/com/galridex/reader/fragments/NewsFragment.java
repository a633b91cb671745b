/*
 * Builds a tabbed, swipeable set of feed pages. onCreateView finds the pager in its own layout and
 * the tab strip in the host activity. onActivityCreated then reads a JSON feed list from the
 * session, turns it into NewsFeedMetaEntity entries and hands them to NewsViewPagerAdapter.
 * Whenever the list is built, its first entry is a fixed offline page for saved articles, and
 * remote feeds follow only while the device is online. The tab strip is then linked to the pager
 * so each entry shows as a tab.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.NewsViewPagerAdapter;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

	private Activity mActivity;
	private ViewPager mViewPager;
	private ArrayList<NewsFeedMetaEntity> rssMetaDataList;
	private NewsViewPagerAdapter mViewPagerAdapter;
	private TabLayout mTabLayout;
	public static boolean refreshfavList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.library_fragment, container, false);
		mViewPager = (ViewPager) view.findViewById(R.id.organizationLibraryViewPager);
		// The tab strip lives in the host activity's layout, not this fragment's, so the activity
		// must already contain a view with this id. Scrollable mode lets many feed labels overflow
		// sideways.
		mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
		mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		return view;
	}

	/**
	 * Parses a JSON array of feed objects into rssMetaDataList. With an empty string nothing is
	 * built and the field keeps its previous value, which is null on first creation. Each object
	 * needs rssLabel, rssPage and rssURL, while rssDescDomPath is optional and defaults to an
	 * empty string.
	 */
	private void initMetaRss(String rssField) throws JSONException {
		if (rssField.length() > 0) {
			rssMetaDataList = new ArrayList<>();
			JSONArray jsonArr = new JSONArray(rssField);
			NewsFeedMetaEntity mFavMetaEntity = new NewsFeedMetaEntity();
			mFavMetaEntity.setLabel("Saved Articles");
			mFavMetaEntity.setPageNo(0);
			mFavMetaEntity.setPagedLabel("offline");
			mFavMetaEntity.setUrl("");
			mFavMetaEntity.setCleanRegex("");
			rssMetaDataList.add(mFavMetaEntity);
			// Offline, the list holds only the saved-articles entry. For example, a three-feed
			// array yields one tab offline and four online.
			if (Utility.isInternetConnected(getActivity())) {
				for (byte i = 0; i < jsonArr.length(); i++) {
					NewsFeedMetaEntity mRssMetaEntity = new NewsFeedMetaEntity();
					JSONObject mJsonObject = jsonArr.getJSONObject(i);
					mRssMetaEntity.setLabel(mJsonObject.getString("rssLabel"));
					mRssMetaEntity.setPageNo(0);
					mRssMetaEntity.setPagedLabel(mJsonObject.getString("rssPage"));
					mRssMetaEntity.setUrl(mJsonObject.getString("rssURL"));
					mRssMetaEntity.setCleanRegex(mJsonObject.optString("rssDescDomPath", ""));
					rssMetaDataList.add(mRssMetaEntity);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Blogs");
		SessionUtility mSessionUtility = SessionUtility.getInstance(mActivity);
		try {
			// A JSONException from a malformed entry is caught here after the entries before it
			// were already added, so the adapter still receives a partial list.
			initMetaRss(mSessionUtility.getOrganizationInfoByString("rssFields"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mViewPagerAdapter = new NewsViewPagerAdapter(getChildFragmentManager(), mActivity, rssMetaDataList);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Must follow setAdapter, because the tab strip builds its tabs from the adapter's pages.
		mTabLayout.setupWithViewPager(mViewPager);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.get(this); // AndroidX replaces a destroyed child manager itself; nulling it crashed detach

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
