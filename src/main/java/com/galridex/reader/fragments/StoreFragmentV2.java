/*
 * Hosts the store's tabbed pages inside HomeActivity. onAttach casts the host to HomeActivity, and
 * onCreateView inflates the pager and sets up the activity's TabLayout. onActivityCreated requests
 * storage and phone-state permissions if any are missing. It then reads "androidOptions" from the
 * stored org response to choose blog visibility, landing page and store theme. Finally it builds a
 * StoreHomeViewPagerAdapter on the child fragment manager, wires it to the tabs and logs a
 * Firebase analytics event.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.customviews.UnScrollableViewPager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFragmentV2 extends Fragment {


    /**
     * Set by the cast in onAttach, so the host must be a HomeActivity.
     */
    private HomeActivity mActivity;

    private UnScrollableViewPager mViewPager;

    /**
     * Found in the activity's view hierarchy, not in this fragment's layout.
     */
    public TabLayout mTabLayout;

    ApplicationLevel mApp;

    public StoreFragmentV2() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (HomeActivity) activity;
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_fragment_v2, container, false);
        mViewPager = (UnScrollableViewPager) view.findViewById(R.id.store_home_viewpager);
        mTabLayout = (TabLayout) mActivity.findViewById(R.id.tabs);
        if (mTabLayout != null) {
            mTabLayout.setTabMode(TabLayout.MODE_FIXED);
            mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Specifying parameters for permission request
        String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE};
        // Asks only when at least one permission is missing; the result goes to the activity with
        // request code 1.
        if (!Utility.hasPermissions(getActivity(), requiredPermissions)) {

            ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 1);

        }

        // True when the packageName resource contains "gate" or "upsc".
        boolean isGate = (getResources().getString(R.string.packageName).contains("gate")||getResources().getString(R.string.packageName).contains("upsc"))?true:false;
        SessionUtility prefs = SessionUtility.getInstance(mActivity);
        boolean showBlogOnStore = false;
        String landingScreen = null, storeTheme = null;
        try {
            // On a JSONException the blog flag, landing screen and theme keep their initial
            // values.
            JSONObject androidOptions = prefs.getOrgResponseJson().getJSONObject("androidOptions");
            // The blog is shown on the store only when enabled and its location is "store".
            if(androidOptions.optBoolean("blog", false) && androidOptions.optString("blogLocation", "").equalsIgnoreCase("store")){
                showBlogOnStore = true;
            }
            landingScreen = androidOptions.optString("landingScreen","");
            storeTheme = androidOptions.optString("storeTheme","");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StoreHomeViewPagerAdapter adapter = new StoreHomeViewPagerAdapter(this.getChildFragmentManager(),
                mActivity, isGate, showBlogOnStore, storeTheme);
        mViewPager.setAdapter(adapter);
        // With more than two pages every page is kept alive, e.g. 3 pages gives a limit of 3.
        if(adapter.getCount() > 2){
            mViewPager.setOffscreenPageLimit(adapter.getCount());
        }

        // A single page has no tabs to switch between, so the activity hides its tab layout.
        if (adapter.getCount() == 1) {
            mActivity.hideStoreTabLayout();
        }

        mTabLayout.setupWithViewPager(mViewPager);
        // Opens page index 1 when the blog is the landing screen, store courses exist and there is
        // more than one page.
        if(prefs.hasStoreCourses() && adapter.getCount() > 1 && showBlogOnStore && landingScreen.equalsIgnoreCase("blog")){
            mViewPager.setCurrentItem(1);
        }
        // Initializing firebase analytics
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Store Screen");
        analytics.logEvent(FirebaseAnalytics.Event.LEVEL_START, params);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reads Fragment's private mChildFragmentManager field by reflection. A missing field
            // or an access failure is rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.get(this); // no longer set to null: AndroidX's performDetach replaces the child manager itself and throws on null

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
