/*
 * Builds the store home tab titles once, in the constructor, from the session's organization
 * settings and the flags passed in, then maps each title back to a fragment. getItem matches the
 * title at a position against the localized tab strings, so tab order comes only from
 * initializeTitles and the titles must be distinct. The courses tab becomes
 * StoreCourseHomeFragment when the theme is "filterview" and StoreCoursesFragment otherwise.
 * Ebooks, assessments and packages all use StoreFragment, told apart by the ITEM_TYPE argument.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BlogContainerFragment;
import com.galridex.reader.fragments.StoreCourseHomeFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreVideosFragment;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

public class StoreHomeViewPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> TITLES;
    private Context mContext;
    /**
     * Decides which rule adds the packages tab in initializeTitles.
     */
    private boolean clFlag = false;
    private boolean hasBlogs;
    private SessionUtility mPrefs;
    private String mStoreTheme = "";

    public StoreHomeViewPagerAdapter(FragmentManager fm, Activity context, boolean flag, boolean blogFlag, String storeTheme) {
        super(fm);
        mContext = context;
        clFlag = flag;
        hasBlogs = blogFlag;
        mStoreTheme = storeTheme;
        mPrefs = SessionUtility.getInstance(mContext);
        initializeTitles();
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment is picked by comparing the title string, not the position.
        if (TITLES.get(position).equals(mContext.getString(R.string.STORE_COURSES_TAB))) {
            Fragment fragment;
            // A null theme, or any theme other than "filterview", gives StoreCoursesFragment.
            if (mStoreTheme != null && mStoreTheme.equalsIgnoreCase("filterview")) {
                fragment = new StoreCourseHomeFragment();
            } else {
                fragment = new StoreCoursesFragment();
            }
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "courses");
            fragment.setArguments(args);
            return fragment;
        } else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_EBOOKS_TAB))) {
            Fragment fragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "eBooks");
            fragment.setArguments(args);
            return fragment;
        } else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_ASSESSMENTS_TAB))) {
            Fragment fragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "assessments");
            fragment.setArguments(args);
            return fragment;
        } else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_VIDEOS_TAB))) {
            // The videos tab gets a StoreVideosFragment with no arguments.
            return new StoreVideosFragment();

        } else if (TITLES.get(position).equals(mContext.getString(R.string.STORE_PACKAGES_TAB))) {
            Fragment fragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", "packages");
            fragment.setArguments(args);
            return fragment;
        } else if (TITLES.get(position).equals(mContext.getString(R.string.BLOGS_TAB))) {
            // Every title that initializeTitles adds has a branch above, so the null return is
            // reached only for other strings.
            return new BlogContainerFragment();
        } else
            return null;
    }

    @Override
    public int getCount() {
        return TITLES.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES.get(position);
    }

    /**
     * Tabs are added in this order: courses, blogs, eBooks, assessments, videos, packages. The
     * blogs tab appears only together with courses. For example, with courses and videos enabled
     * and hasBlogs true, the tabs are Courses, Blogs, Videos.
     */
    private void initializeTitles() {
        TITLES = new ArrayList<String>();
        if (mPrefs.hasStoreCourses()) {
            TITLES.add(mContext.getString((R.string.STORE_COURSES_TAB)));
            if (hasBlogs) {
                TITLES.add(mContext.getString(R.string.BLOGS_TAB));
            }
        }

        if (mPrefs.getBooleanFromOrgByTag("storeEbooks")) {
            TITLES.add(mContext.getString((R.string.STORE_EBOOKS_TAB)));
        }
        if (mPrefs.getBooleanFromOrgByTag("storeAssessments")) {
            TITLES.add(mContext.getString((R.string.STORE_ASSESSMENTS_TAB)));
        }
        if (mPrefs.getBooleanFromOrgByTag("storeVideos")) {
            TITLES.add(mContext.getString((R.string.STORE_VIDEOS_TAB)));
        }
        // When clFlag is true, the storePackages tag is ignored, and the packages tab appears only
        // if the organization string contains either category key as a substring.
        if (clFlag) {
            if (mPrefs.getOrganization().contains("gatePackagesCategories") ||
                    mPrefs.getOrganization().contains("upscPackagesCategories")) {
                TITLES.add(mContext.getString((R.string.STORE_PACKAGES_TAB)));
            }
        } else if (mPrefs.getBooleanFromOrgByTag("storePackages")) {
            TITLES.add(mContext.getString((R.string.STORE_PACKAGES_TAB)));
        }
    }
}
