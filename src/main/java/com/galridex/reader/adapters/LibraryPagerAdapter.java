/*
 * Supplies the tabbed pages of the library screen for one of three section types, each with its
 * own fixed tab titles. The title list built in the constructor drives the page count, the tab
 * labels and the argument passed to each page fragment. A fresh fragment is created for each
 * position and told its tab title. An unknown type leaves the list empty, which gives zero pages.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.galridex.reader.fragments.MyAssessmentsFragment;
import com.galridex.reader.fragments.MyBooksFragment;
import com.galridex.reader.fragments.MyVideosFragment;

import java.util.ArrayList;

public class LibraryPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Static, so it is shared by every instance; each known type resets it to 0.
     */
    public static int defaultTab = 0;

    private ArrayList<String> TITLES;

    private String mCurrentType;
    private String mSearchQuery="";

    /**
     * currentType must not be null, since every branch calls equals on it.
     */
    public LibraryPagerAdapter(FragmentManager fm, String currentType,String searchQuery) {
        super(fm);
        this.mCurrentType = currentType;
        this.mSearchQuery = searchQuery;
        initializeTitles();
    }

    private void initializeTitles() {
        TITLES = new ArrayList<String>();

        // The order of the additions is the order of the tabs, so position 1 under "My eBooks" is
        // "Downloaded".
        if (mCurrentType.equals("My eBooks")) {
            TITLES.add("Recent");
            TITLES.add("Downloaded");
            TITLES.add("All eBooks");
            defaultTab = 0;
        } else if (mCurrentType.equals("My Assessments")) {
            TITLES.add("Recent");
            TITLES.add("All Assessments");
            TITLES.add("Upcoming");
            defaultTab = 0;
        } else if (mCurrentType.equals("My Videos")) {
            TITLES.add("All Videos");
            defaultTab = 0;
        }


    }

    @Override
    public Fragment getItem(int position) {
        // Only the eBooks pages also receive the search query; the other two types get just their
        // tab title.
        if (mCurrentType.equals("My eBooks")) {
            Fragment fragment = new MyBooksFragment();
            Bundle bundle = new Bundle();
            bundle.putString("TAB_TITLE", TITLES.get(position));
            bundle.putString("SEARCH_QUERY",mSearchQuery);
            fragment.setArguments(bundle);
            return fragment;
        } else if (mCurrentType.equals("My Assessments")) {
            Fragment fragment = new MyAssessmentsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("TAB_TITLE", TITLES.get(position));
            fragment.setArguments(bundle);
            return fragment;
        } else if (mCurrentType.equals("My Videos")) {
            Fragment fragment = new MyVideosFragment();
            Bundle bundle = new Bundle();
            bundle.putString("TAB_TITLE", TITLES.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }

        // Reached only for an unknown type, whose empty title list already gives a count of 0.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        // Page count follows the titles: three for eBooks or Assessments, one for Videos.
        return TITLES.size();
    }

}
