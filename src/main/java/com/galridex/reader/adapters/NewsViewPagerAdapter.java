/*
 * Builds one NewsFeedFragment page for each feed metadata entry and titles it with the entry's
 * label. The first page is marked as the favorites page and all others as regular feeds. Each
 * entry goes to its fragment as a serializable argument.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.fragments.NewsFeedFragment;

import java.util.ArrayList;

public class NewsViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<NewsFeedMetaEntity> mRssMetaDataList;

    public NewsViewPagerAdapter(FragmentManager fm, Context context, ArrayList<NewsFeedMetaEntity> metaList) {
        super(fm);
        this.mRssMetaDataList = metaList;
    }

    @Override
    public Fragment getItem(int position) {
        NewsFeedFragment newsFeedFragment = new NewsFeedFragment();
        Bundle bundle = new Bundle();
        // Only position 0 gets IS_FAV true, so the favorites feed has to come first in the list.
        if (position == 0)
            bundle.putBoolean("IS_FAV", true);
        else
            bundle.putBoolean("IS_FAV", false);

        // Each page reads its feed details from this argument, so the list entry must be
        // Serializable.
        bundle.putSerializable("META_ENTITY", mRssMetaDataList.get(position));
        newsFeedFragment.setArguments(bundle);
        return newsFeedFragment;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of an exception.
        if (mRssMetaDataList != null)
            return mRssMetaDataList.size();

        return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab label comes from the same list entry as the page, so titles and pages stay in
        // step.
        return mRssMetaDataList.get(position).getLabel();
    }
}
