/*
 * Hosts the discussion feed as tabs over a pager that cannot be swiped. onAttach stores the
 * activity, and onCreateView then uses it to reach the activity's tab bar and to choose labels by
 * login state. onActivityCreated gives the labels to the pager adapter, links the tabs, and sets a
 * custom icon-and-text view on each tab. When there is only one tab, the tab bar is hidden
 * instead. Finally it logs an analytics event for the screen.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.DiscussionFeedViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;

import java.lang.reflect.Field;

public class DiscussionFeedFragment extends Fragment {

    private UnScrollableViewPager mViewPager;
    private TabLayout mTabLayout;
    private String[] LABELS;
    /**
     * Indexed in step with LABELS by tab position, so the three icons line up with the three
     * logged-in labels.
     */
    private final int[] ICONS = { R.drawable.ic_all, R.drawable.ic_my_feed, R.drawable.ic_trending };
    private Activity mActivity;
    ApplicationLevel mApp;
    public DiscussionFeedFragment(){}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (UnScrollableViewPager) rootView.findViewById(R.id.store_home_viewpager);
        // Looked up in the activity's layout, not the fragment's, so it relies on mActivity having
        // been set in onAttach.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);


        SessionUtility prefs = SessionUtility.getInstance(mActivity);


        String packageName = getResources().getString(R.string.packageName);
        // Logged-in users get three tabs; a logged-out user gets one tab only when the package
        // name contains the given substring, and otherwise LABELS is left unset.
        if(prefs.isLoggedIn()){

            LABELS = new String[] { "All   ", "Mine  ", "Trending" };

        }else if(packageName.contains("suraasa")){

            LABELS = new String[] { "All   "};

        }

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Discussions");
        mViewPager.setAdapter(new DiscussionFeedViewPagerAdapter(getChildFragmentManager(), LABELS));
        mTabLayout.setupWithViewPager(mViewPager);
        // With the limit equal to the tab count, for example 3, every page stays alive and
        // switching tabs does not recreate them.
        mViewPager.setOffscreenPageLimit(mTabLayout.getTabCount());
        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorSecondryLight));


        // The loop reads LABELS[i] and ICONS[i], so the tab count must not exceed either array's
        // length.
        if(mTabLayout.getTabCount() > 1) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                // inflate a new custom Tab(img+txt) layout
                TextView tab = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
                // set its text
                tab.setText(LABELS[i]);
                // set its image to the left of the text
                tab.setCompoundDrawablesWithIntrinsicBounds(ICONS[i], 0, 0, 0);
                // set the custom text+image to current tab
                mTabLayout.getTabAt(i).setCustomView(tab);
            }
        }else{
            mTabLayout.setVisibility(View.GONE);
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Discussion Feed Screen");
        // Logged as a LEVEL_START event, with the screen name as the item name.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // If the field is missing, reflection throws NoSuchFieldException, which is rethrown
            // as a RuntimeException from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // AndroidX gives the fragment a fresh child FragmentManager after onDetach; a null one here
            // would crash Fragment.performDetach.

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
