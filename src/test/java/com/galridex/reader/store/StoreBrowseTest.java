/*
 * Browsing tests that build each store screen from intent extras, wait until the stub server's
 * data appears as text, and check which items are shown and which are absent. The filter test
 * links two screens: the filter screen's RESULT_OK intent supplies QUERY_DATA, which is then
 * passed into the item list activity. The history test follows a row click into the transaction
 * screen. The package test pages a four-tab ViewPager. The last test saves a book page's state and
 * rebuilds it from that bundle.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.utility.SessionUtility;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Browsing a category and the videos tab, narrowing a list with filters, a package's items, and the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    @Test
    public void categoryShowsOnlyItsItems() throws Exception {
        StoreTestSupport.server();
        Activity activity = Robolectric.buildActivity(StoreCategoryActivity.class, new Intent()
                .putExtra("ITEM_TYPE", "courses").putExtra("ITEM_TITLE", "Chemistry").putExtra("ITEM_LEVEL", 1)).setup().get();
        View root = activity.getWindow().getDecorView();
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(root, "Free Chemistry Intro"));
        assertTrue(StoreTestSupport.showsText(root, "Free Chemistry Intro"));
        // Physics Basics is a course in another category, so its absence shows that the list was
        // narrowed and not just loaded.
        assertFalse(StoreTestSupport.showsText(root, "Physics Basics"));
    }

    @Test
    public void videosTabShowsItsStripsItems() throws Exception {
        StubServer server = StoreTestSupport.server();
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        session.setOrgId("org1");
        session.setOrgResponseJson(server.store().organization("org1").toString());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StoreHomeViewPagerAdapter tabs = new StoreHomeViewPagerAdapter(activity.getSupportFragmentManager(), activity, false, false, "");
        // The videos tab is taken to be the adapter's last page, at index count minus 1.
        Fragment videos = tabs.getItem(tabs.getCount() - 1);
        // commitNow attaches the fragment synchronously, so requireView in the wait below does not
        // throw.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, videos).commitNow();
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(videos.requireView(), "Motion in Five Minutes"));
        assertTrue(StoreTestSupport.showsText(videos.requireView(), "Science videos"));
        assertTrue(StoreTestSupport.showsText(videos.requireView(), "Motion in Five Minutes"));
    }

    @Test
    public void chosenFilterNarrowsTheList() throws Exception {
        StoreTestSupport.server();
        StoreFiltersActivity filters = Robolectric.buildActivity(StoreFiltersActivity.class, new Intent()
                .putExtra("ITEM_TYPE", "courses").putExtra("FILTER_TYPE", "filter1")).setup().get();
        RecyclerView list = filters.findViewById(R.id.filter_list);
        // Both filter rows must be laid out as children before they can be searched for the
        // Science option.
        StoreTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the row whose text is "Science (1)" has its checkbox tapped; the other row
            // stays unchecked.
            if (StoreTestSupport.showsText(list.getChildAt(i), "Science (1)")) {
                list.getChildAt(i).findViewById(R.id.filter_checkbox).performClick();
            }
        }
        filters.findViewById(R.id.apply_filters_button).performClick();
        ShadowActivity shadow = shadowOf(filters);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The query string is the filter screen's only output, and it is carried unchanged into
        // the list below.
        String query = shadow.getResultIntent().getStringExtra("QUERY_DATA");

        Activity items = Robolectric.buildActivity(StoreEndLevelItemListActivity.class, new Intent()
                .putExtra("ITEMS_TYPE", "courses").putExtra("QUERY_DATA", query)).setup().get();
        View root = items.getWindow().getDecorView();
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(root, "Physics Basics"));
        assertTrue(StoreTestSupport.showsText(root, "Physics Basics"));
        // The Science filter keeps Physics Basics and removes Free Chemistry Intro.
        assertFalse(StoreTestSupport.showsText(root, "Free Chemistry Intro"));
    }

    @Test
    public void purchaseHistoryListsPaidOrdersAndOpensOne() throws Exception {
        StoreTestSupport.signIn(StoreTestSupport.server(), "user2");
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.purchase_list);
        // user2 has exactly one paid order, so exactly one row is awaited.
        StoreTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertTrue(StoreTestSupport.showsText(list, "txn-2025-1"));
        list.getChildAt(0).performClick();

        // The row click starts PurchaseTransactionActivity, and that intent is what builds the
        // transaction screen below.
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(PurchaseTransactionActivity.class.getName(), next.getComponent().getClassName());
        Activity transaction = Robolectric.buildActivity(PurchaseTransactionActivity.class, next).setup().get();
        assertTrue(StoreTestSupport.showsText(transaction.findViewById(R.id.purchase_list), "Physics Basics"));
    }

    @Test
    public void packagePageTabsListItsCoursesBooksAndTests() throws Exception {
        StoreTestSupport.server();
        Activity activity = Robolectric.buildActivity(StorePackageDetailActivity.class,
                new Intent().putExtra("PACKAGE_URL", "science-bundle")).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager has four pages once the package has loaded; page 0 is not checked here.
        StoreTestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
        // Selecting page 1 also builds page 2, because a ViewPager by default keeps one page on
        // each side alive; this is why the book title becomes visible.
        pager.setCurrentItem(1);
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(pager, "Algebra Workbook"));
        // instantiateItem returns the fragment for a page so that its view can be searched;
        // courses sit on page 1 and books on page 2, and each must exclude the other's title.
        View courses = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        View books = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertTrue(StoreTestSupport.showsText(courses, "Physics Basics"));
        assertFalse(StoreTestSupport.showsText(courses, "Algebra Workbook"));
        assertTrue(StoreTestSupport.showsText(books, "Algebra Workbook"));
        assertFalse(StoreTestSupport.showsText(books, "Physics Basics"));
        // Page 3, the tests tab, is selected so that it is created before its fragment is read.
        pager.setCurrentItem(3);
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(pager, "Mock Test 1"));
        assertTrue(StoreTestSupport.showsText(((Fragment) pager.getAdapter().instantiateItem(pager, 3)).getView(), "Mock Test 1"));
    }

    @Test
    public void bookDescriptionShowsAgainWhenTheProcessRestoresThePage() throws Exception {
        StoreTestSupport.server();
        Intent intent = new Intent().putExtra("BOOK_WEB_URL", "algebra-workbook");
        ActivityController<StoreBookDetailActivity> first = Robolectric.buildActivity(StoreBookDetailActivity.class, intent).setup();
        StoreTestSupport.waitFor(() -> first.get().findViewById(R.id.bookstore_book_description_textview) != null
                && shadowOf((WebView) first.get().findViewById(R.id.bookstore_book_description_textview)).getLastLoadDataWithBaseURL() != null);
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);

        // A new process rebuilds the page from its saved state alone.
        StoreBookDetailActivity restored = Robolectric.buildActivity(StoreBookDetailActivity.class, intent).setup(saved).get();
        // The restored description is looked up inside the first fragment's view, as that fragment
        // holds the WebView after the rebuild.
        WebView description = restored.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.bookstore_book_description_textview);
        // The HTML given to loadDataWithBaseURL must match the server's description exactly,
        // showing that the rebuilt page loaded it again.
        assertEquals("<p>Algebra Workbook in depth.</p>", shadowOf(description).getLastLoadDataWithBaseURL().data);
    }
}
