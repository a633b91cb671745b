/*
 * Supplies the pager for an assessment's store detail screen, which has a single Description tab.
 * That tab shows a StoreItemDescriptionFragment for the assessment's web URL.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

import java.util.ArrayList;

public class StoreAssessmentDetailViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Holds one title, so getCount is 1 and only position 0 is ever requested.
     */
    private ArrayList<String> TITLES;

    private String assessmentWebUrl = "";

    public StoreAssessmentDetailViewPagerAdapter(FragmentManager fm, Context context, String assementWebUrl) {
        super(fm);
        assessmentWebUrl = assementWebUrl;
        TITLES = new ArrayList<String>();
        TITLES.add(context.getString(R.string.description));
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // The fragment receives the item type and web URL through its arguments bundle.
                StoreItemDescriptionFragment fragment = new StoreItemDescriptionFragment();
                Bundle args = new Bundle();
                args.putString("ITEM_TYPE", "assessments");
                args.putString("ITEM_WEB_URL", assessmentWebUrl);
                fragment.setArguments(args);
                return fragment;
            default:
                return null;
        }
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
