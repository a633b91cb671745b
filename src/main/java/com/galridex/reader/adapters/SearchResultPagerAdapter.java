/*
 * Builds the store search result tabs, one for each item type the organisation enables, each a
 * StoreEndLevelItemsFragment in search mode with the current query. Tab titles are read once, in
 * the constructor, and getItem maps a tab back to its item type by matching the title text.
 * Changing the query, together with returning POSITION_NONE, makes the pager rebuild every page
 * with the new query.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class SearchResultPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Localised tab titles in a fixed order: eBooks, assessments, videos, packages, each present
     * only when its org flag is set; if no flag is set the list is empty and there are no tabs.
     */
    private ArrayList<String> TITLES;
    private Activity mActivity;

    private String mSearchQuery = "";

    public SearchResultPagerAdapter(FragmentManager fm, Activity activity, String searchQuery) {
        super(fm);
        mActivity = activity;
        mSearchQuery = searchQuery;

        initializeTitles();
    }

    @Override
    public Fragment getItem(int position) {
        StoreEndLevelItemsFragment fragment = new StoreEndLevelItemsFragment();
        Bundle args = new Bundle();
        // Matches against the localised title, so a title with no match leaves ITEM_TYPE unset.
        if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))) {
            args.putString("ITEM_TYPE", "eBooks");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            args.putString("ITEM_TYPE", "assessments");
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
            args.putString("ITEM_TYPE", "videos");
        } else if(TITLES.get(position).equals(mActivity.getString(R.string.STORE_PACKAGES_TAB))) {
            args.putString("ITEM_TYPE", "packages");
        }
        args.putBoolean("IS_SEARCH", true);
        args.putString("SEARCH_QUERY", mSearchQuery);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only the query changes; the tabs stay as built.
     */
    public void updateSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    private void initializeTitles() {
        SessionUtility session = SessionUtility.getInstance(mActivity);
        TITLES = new ArrayList<>();

        if (session.getBooleanFromOrgByTag("storeEbooks")) {
            TITLES.add(mActivity.getString(R.string.STORE_EBOOKS_TAB));
        }
        if (session.getBooleanFromOrgByTag("storeAssessments")) {
            TITLES.add(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB));
        }
        if (session.getBooleanFromOrgByTag("storeVideos")) {
            TITLES.add(mActivity.getString(R.string.STORE_VIDEOS_TAB));
        }

        if (session.getBooleanFromOrgByTag("storePackages")) {
            TITLES.add(mActivity.getString(R.string.STORE_PACKAGES_TAB));
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Treats every page as gone so that notifyDataSetChanged recreates the fragments, which
        // then receive the new query.
        return POSITION_NONE;
    }
}
