/*
 * Hosts the help screen as tabbed pages: a ViewPager filled by HelpPagerAdapter through the child
 * fragment manager. The pager is linked to a TabLayout that belongs to the host activity rather
 * than to this fragment's layout. onCreateView needs the activity saved in onAttach to find and
 * configure those tabs. onActivityCreated attaches the adapter, sets the title and logs an
 * analytics event for opening the screen.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.HelpPagerAdapter;

import java.lang.reflect.Field;

public class HelpFragment extends Fragment {

    private ViewPager mViewPager;

    private HelpPagerAdapter mAdapter;

    private TabLayout mTabLayout;

    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.help_fragment, container,
                false);
        mViewPager = (ViewPager) rootView.findViewById(R.id.help_pager);
        // The tabs are looked up in the activity, so the host layout must contain R.id.tabs; fixed
        // mode with fill gravity spreads them across the full width.
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitle("Help & Support");

        // The child fragment manager is used because the pages are nested inside this fragment.
        mAdapter = new HelpPagerAdapter(getChildFragmentManager(), mActivity);
        mViewPager.setAdapter(mAdapter);

        // Tab titles come from the adapter's page titles once it is set on the pager.
        mTabLayout.setupWithViewPager(mViewPager);
        getActivity().setTitle("Help & Support");
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Help Screen");
        // Records the screen opening as a level-start event named "Help Screen".
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the child fragment manager so a reattached fragment starts with a fresh one
        try {
            // getDeclaredField throws if the field does not exist; that is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // AndroidX replaces a destroyed child manager itself; nulling it crashed detach
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
