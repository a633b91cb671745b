/*
 * Builds a SearchResultPagerAdapter in a plain FragmentActivity whose organisation settings enable
 * eBooks and assessments but not videos. It checks for two tabs, the second titled for
 * assessments. Each tab is a fragment whose ITEM_TYPE argument names the type it searches for the
 * query. results finds a tab's list adapter, so the test can wait until the assessments search
 * returns one item and the eBooks search none.
 */
package com.galridex.reader;

import static com.galridex.reader.AssessmentFlowTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.SearchResultPagerAdapter;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Store search: one tab per store type the organisation enables, each searching the store for the query. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultPagerAdapterTest {

    @Test
    public void eachEnabledStoreTypeGetsATabThatSearchesTheStore() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApplicationLevel.getInstance().setOrgId("org1");
        // Only storeEbooks and storeAssessments are true, so two tabs are expected and the videos
        // tab must be left out.
        SessionUtility.getInstance(activity).setOrgResponseJson(new JSONObject()
                .put("storeEbooks", true).put("storeAssessments", true).put("storeVideos", false).toString());

        ViewPager pager = new ViewPager(activity);
        // The pager needs an id and a place in the content view before its fragments can be
        // attached to it.
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        SearchResultPagerAdapter adapter = new SearchResultPagerAdapter(activity.getSupportFragmentManager(), activity, "mock");
        pager.setAdapter(adapter);
        // Selecting page 1 makes the pager create that page and its neighbour, page 0, so both
        // tabs' searches run.
        pager.setCurrentItem(1);

        assertEquals(2, adapter.getCount());
        assertEquals(activity.getString(R.string.STORE_ASSESSMENTS_TAB), adapter.getPageTitle(1));
        waitFor(() -> results(activity, "assessments") != null && results(activity, "assessments").getItemCount() == 1
                && results(activity, "eBooks") != null);
        assertEquals(0, results(activity, "eBooks").getItemCount());
    }

    /** The list adapter of the tab searching type, once its grid has one. */
    private static RecyclerView.Adapter<?> results(FragmentActivity activity, String type) {
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            // Tabs without a view yet are skipped, so null means the grid is not ready. The
            // ITEM_TYPE argument picks the tab, so fragment order does not matter.
            if (type.equals(tab.getArguments().getString("ITEM_TYPE")) && tab.getView() != null) {
                return ((RecyclerView) tab.getView().findViewById(R.id.store_items_list)).getAdapter();
            }
        }
        return null;
    }
}
