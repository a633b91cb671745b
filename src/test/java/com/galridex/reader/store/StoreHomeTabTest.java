/*
 * Starts the store tab from HomeActivity with org1 in the session and checks the store home with
 * the server's courses, cover images and offer banner. Volley delivers images after a delay, so
 * each image wait advances the main looper by 100 ms on every poll. The eBooks page is found by
 * its title, and tapping its banner opens the e-book's detail page. The second test hosts
 * StoreFragment alone with an org whose banner has no link, and checks that a tap on it starts
 * nothing.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.fragments.StoreFragment;
import com.galridex.reader.fragments.StoreFragmentV2;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.fragments.StoreFragmentOld;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.StubServer;

/** Job 1: HomeActivity's store tab shows the store home (StoreFragmentV2) with the server's courses. */
@RunWith(RobolectricTestRunner.class)
public class StoreHomeTabTest {

    @Test
    public void storeTabShowsTheStoreHome() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        session.setOrgId("org1");
        session.setOrgResponseJson(server.store().organization("org1").toString());
        session.updateUserGuideFlagForStore(false);
        // Both permissions are granted before HomeActivity is built, so its permission checks pass
        // at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        View root = activity.findViewById(R.id.frame_container);
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(root, "Physics Basics"));
        assertTrue(StoreTestSupport.showsText(root, "Physics Basics"));
        // A course card shows the server's cover.
        NetworkImageView cover = root.findViewById(R.id.course_item_thumnail);
        // Volley hands out its loaded images in batches, 100 ms after the first.
        StoreTestSupport.waitFor(() -> {
            // Without advancing the looper, Volley's delayed batch would never be handed out, and
            // the drawable would stay a non-bitmap placeholder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return cover.getDrawable() instanceof BitmapDrawable;
        });
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);

        // The store tab is StoreFragmentOld in the frame container, and its child manager holds
        // StoreFragmentV2 in tab_container.
        StoreFragmentOld tab = (StoreFragmentOld) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.tab_container) instanceof StoreFragmentV2);
        // The org sells courses, e-books and videos: three pages, so its tab strip shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());

        // The eBooks tab shows the org's offer banner with the server's image; a tap opens its e-book.
        ViewPager pages = activity.findViewById(R.id.store_home_viewpager);
        // The loop has no break, so if more than one page had the eBooks title, the last one would
        // be selected.
        for (int i = 0; i < pages.getAdapter().getCount(); i++) {
            if (activity.getString(R.string.STORE_EBOOKS_TAB).equals(pages.getAdapter().getPageTitle(i))) {
                pages.setCurrentItem(i);
            }
        }
        StoreTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The banner is looked up again on each poll, since it exists only after the eBooks
            // page has been built.
            NetworkImageView banner = root.findViewById(R.id.offer_image);
            return banner != null && banner.getDrawable() instanceof BitmapDrawable;
        });
        NetworkImageView banner = root.findViewById(R.id.offer_image);
        assertTrue(banner.getDrawable() instanceof BitmapDrawable);
        banner.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent carries the e-book's description address as its data, and the address
        // ends in the algebra-workbook id.
        assertEquals("https://courses.example/store/eBooks/description/algebra-workbook", opened.getDataString());

        // The activity is torn down so that HomeActivity and its fragments do not remain for later
        // tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void offerBannerWithoutALinkOpensNothing() throws Exception {
        StubServer server = StoreTestSupport.server();
        SessionUtility session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        session.setOrgId("org1");
        // The org's banner has an image and no link.
        JSONObject org = new JSONObject(server.store().organization("org1").toString());
        // Only the first offer field loses its "url"; its image remains.
        org.getJSONObject("androidOptions").getJSONArray("offerFields").getJSONObject(0).remove("url");
        session.setOrgResponseJson(org.toString());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StoreFragment store = new StoreFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_TYPE", "eBooks");
        store.setArguments(args);
        // commitNow attaches the fragment synchronously, so requireView in the wait does not
        // throw.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
        // Waits for the tab's own load to end as well as for the banner.
        StoreTestSupport.waitFor(() -> store.requireView().findViewById(R.id.offer_image) != null
                && store.requireView().findViewById(R.id.store_progress_bar).getVisibility() == View.GONE);

        store.requireView().findViewById(R.id.offer_image).performClick();
        // A null result means that the tap on the banner without a link started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
