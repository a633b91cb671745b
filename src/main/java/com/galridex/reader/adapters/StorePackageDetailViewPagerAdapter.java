/*
 * Builds the tabs of a package detail screen from a list of titles. Each title is compared with
 * localized tab-name string resources to choose its fragment, so the list's order sets the tab
 * order and its size sets the tab count. Courses and eBooks both use BookListFragment and differ
 * only in the ITEM_TYPE argument. The description tab also receives the package web URL.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AssessmentListFragment;
import com.galridex.reader.fragments.BookListFragment;
import com.galridex.reader.fragments.BookstorePackageDetailPageVideoListFragment;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StorePackageDetailViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> TITLES;
    private Activity mActivity;
    /**
     * The constructor replaces this empty default. Only the description tab receives the value.
     */
    private String packageWebUrl = "";

    public StorePackageDetailViewPagerAdapter(FragmentManager frgManager, ArrayList<String> titles, Activity activity, String url) {
        super(frgManager);
        this.mActivity = activity;
        this.packageWebUrl = url;
        this.TITLES = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Titles are matched exactly against strings read through the activity, so they must come
        // from the same resources in the same locale. A title that matches no branch leaves
        // fragment null, and null is returned.
        if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_COURSES_TAB))) {
            fragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "courses"); //eBooks ,assessmens, videos
            fragment.setArguments(args);
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_EBOOKS_TAB))) {
            fragment = new BookListFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "eBooks"); //eBooks ,assessmens, videos
            fragment.setArguments(args);
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            // The assessment and video tabs are created without arguments.
            fragment = new AssessmentListFragment();
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.STORE_VIDEOS_TAB))) {
            fragment = new BookstorePackageDetailPageVideoListFragment();
        } else if (TITLES.get(position).equals(mActivity.getString(R.string.description))) {
            fragment = new StoreItemDescriptionFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages"); //eBooks ,assessmens, videos
            args.putString("ITEM_WEB_URL", packageWebUrl);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }
}
