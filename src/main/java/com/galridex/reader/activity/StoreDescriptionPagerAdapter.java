/*
 * A pager adapter with exactly one page, titled with the localized Description string; each
 * fragment it creates is a description fragment given the item type and web url id as arguments.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.StoreItemDescriptionFragment;

/** The single Description tab of an e-book or video store page. */
class StoreDescriptionPagerAdapter extends FragmentPagerAdapter {

    private final String mTitle;
    private final String mType;
    private final String mWebUrlId;

    private StoreDescriptionPagerAdapter(FragmentManager fm, String title, String type, String webUrlId) {
        // Only the visible fragment is moved to the resumed state; the others stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTitle = title;
        mType = type;
        mWebUrlId = webUrlId;
    }

    static StoreDescriptionPagerAdapter of(FragmentManager fm, Context context, String type, String webUrlId) {
        // The title is resolved once here, so a context is needed only at construction.
        return new StoreDescriptionPagerAdapter(fm, context.getString(R.string.description), type, webUrlId);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new StoreItemDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_TYPE", mType);
        args.putString("ITEM_WEB_URL", mWebUrlId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitle;
    }

    @Override
    public int getCount() {
        return 1;
    }
}
