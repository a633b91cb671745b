/*
 * Supplies three fixed help pages and their tab titles, which are read from string resources once,
 * when the adapter is built.
 */
package com.galridex.reader.adapters;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.AboutOrganizationFragment;
import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.FaqFragment;

/** The pages of the Help & Support screen (HelpFragment): FAQs, Contact us, About us. */
public class HelpPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public HelpPagerAdapter(FragmentManager fm, Activity activity) {
        // Only the page on screen is resumed; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // The titles must stay in the same order as the cases in getItem.
        titles = new String[]{activity.getString(R.string.faqs), activity.getString(R.string.contact_us),
                activity.getString(R.string.about_us)};
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FaqFragment();
            case 1:
                return new ContactUsFragment();
            // Position 2, and any position past it, gives About us.
            default:
                return new AboutOrganizationFragment();
        }
    }

    @Override
    public int getCount() {
        // Three pages, one for each title.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
