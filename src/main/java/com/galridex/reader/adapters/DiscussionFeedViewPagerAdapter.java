package com.galridex.reader.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;

/**
 * The discussion tabs by label: "All" is the organisation's feed, "Mine" the user's own feeds
 * (started, commented, tagged) and "Trending" the trending hashtags. Without labels (a logged-out
 * user) there is one page, the "All" feed.
 */
public class DiscussionFeedViewPagerAdapter extends FragmentPagerAdapter {

    private final String[] mLabels;

    @SuppressWarnings("deprecation")
    public DiscussionFeedViewPagerAdapter(FragmentManager fm, String[] labels) {
        // The pages learn that they are shown through setUserVisibleHint.
        super(fm);
        mLabels = labels != null ? labels : new String[]{"All"};
    }

    @Override
    public Fragment getItem(int position) {
        String label = mLabels[position].trim();
        if (label.equalsIgnoreCase("Trending")) {
            return new TrendingFeedFragment();
        }
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString("FEED_TYPE", label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return mLabels.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mLabels[position];
    }
}
