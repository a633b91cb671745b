/*
 * Supplies a two-page pager: position 0 gives a BookmarksFragment and position 1 gives a
 * HighlightsFragment. Both fragments receive the constructor's string under the argument key
 * "BOOK_ID_EXIST". The page count and the titles both come from TITLES, so the order of that array
 * decides which fragment each tab shows.
 */
package com.galridex.reader.adapters;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.reader.fragments.BookmarksFragment;
import com.galridex.reader.fragments.HighlightsFragment;

public class AnnotationPagerAdapter extends FragmentPagerAdapter {

    private final String[] TITLES = { "Bookmarks", "Highlights"};
    private String mBookIdExist;
    public AnnotationPagerAdapter(FragmentManager fm, String bookIdExist) {
        super(fm);
        this.mBookIdExist = bookIdExist;
    }

    @Override
    public Fragment getItem(int position) {
        // Compares titles rather than the index, so reordering TITLES also reorders the fragments.
        // The final null is reached only for a title matching neither name.
        if(TITLES[position].equals("Bookmarks")){
            BookmarksFragment bookmarksFragment = new BookmarksFragment();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", mBookIdExist);
            bookmarksFragment.setArguments(args);
            return bookmarksFragment;
        }else if(TITLES[position].equals("Highlights")){
            HighlightsFragment highlightsFragment = new HighlightsFragment();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", mBookIdExist);
            highlightsFragment.setArguments(args);
            return highlightsFragment;
        }
        return null;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

}
