/*
 * Gives the community tests a signed-in, online user against StubServer, plus ways to find the
 * community tab's pages and read their rows. signIn must run first: it resets the server, writes
 * the org, user and session into SessionUtility, marks the network connected, and clears
 * DiscussionFragment's static refresh flags that would otherwise carry over between tests.
 * openCommunityTab then builds HomeActivity, pages, feed and trending walk its nested fragments,
 * and await polls conditions because server calls finish on other threads.
 */
package com.galridex.reader.community;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.fragments.CommunityFragment;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared steps of the community tests: a signed-in user, online, against the stub server. */
final class CommunityTestSupport {

    private CommunityTestSupport() {
    }

    /** Signs the user in as login would, with the org's discussions on. */
    static StubServer signIn(String userId) throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        // The org's settings get discussion set to true before being saved, so the community tab's
        // discussions are switched on.
        JSONObject orgSettings = server.store().organization("org1").put("discussion", true);
        SessionUtility session = SessionUtility.getInstance(ApplicationLevel.getInstance());
        session.setOrgId("org1");
        session.setOrgResponseJson(orgSettings.toString());
        session.setUserId(userId);
        session.setAuthToken(server.store().createSession(userId));
        session.setUserJson(server.store().user(userId).toString());
        // Robolectric's connectivity shadow reports a connected Wi-Fi network, so code that checks
        // connectivity treats the device as online.
        ConnectivityManager cm = (ConnectivityManager) ApplicationLevel.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // These flags are static and outlive a test, so each sign-in resets them.
        DiscussionFragment.mRefreshFeed = false;
        DiscussionFragment.mRefreshMyFeed = false;
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Idles the main looper until the condition holds (server calls run on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 150 rounds of 40 ms real sleep and 200 ms looper time; the final assertTrue
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(40);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** HomeActivity with its community tab open. */
    static HomeActivity openCommunityTab() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // The bottom navigation is reached through the activity's binding field to select the
        // community tab.
        activity.binding.bottomNavigation.setSelectedItemId(R.id.community);
        // The tab opens a moment after the selection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    /** The pages of the community tab's discussions (All, Mine, Trending). */
    static List<Fragment> pages(HomeActivity activity) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof CommunityFragment) {
                // Feed pages sit two levels down: each child of CommunityFragment holds them as
                // its own child fragments.
                for (Fragment feeds : tab.getChildFragmentManager().getFragments()) {
                    pages.addAll(feeds.getChildFragmentManager().getFragments());
                }
            }
        }
        return pages;
    }

    static DiscussionFragment feed(HomeActivity activity, String type) {
        for (Fragment page : pages(activity)) {
            // Feed pages are told apart by their FEED_TYPE argument; a type with no page fails the
            // test with an AssertionError.
            if (page instanceof DiscussionFragment && type.equals(page.getArguments().getString("FEED_TYPE"))) {
                return (DiscussionFragment) page;
            }
        }
        throw new AssertionError("no " + type + " feed");
    }

    static TrendingFeedFragment trending(HomeActivity activity) {
        for (Fragment page : pages(activity)) {
            if (page instanceof TrendingFeedFragment) {
                return (TrendingFeedFragment) page;
            }
        }
        throw new AssertionError("no trending page");
    }

    static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.discussion_vertical_list);
    }

    /** The texts of a list's rows as laid out (a row's id'd TextView). */
    static List<String> rowTexts(RecyclerView list, int textId) {
        // The list is measured and laid out at a fixed 1080 by 4000 pixels so the RecyclerView
        // creates its row views; without a layout pass it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Rows lacking the given TextView are skipped, and the texts kept are trimmed.
            if (text != null) {
                texts.add(text.getText().toString().trim());
            }
        }
        return texts;
    }
}
