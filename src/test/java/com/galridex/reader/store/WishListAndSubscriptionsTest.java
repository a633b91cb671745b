/*
 * Two tests against StubServer with user1 signed in. The wish-list screen loads two rows from the
 * server, and a tap on the first starts that item's store page. The subscriptions screen shows one
 * row whose action button cancels and then restores sub1, checked both in the server's status and
 * in the button's label. StoreTestSupport.server() resets the server and empties the cart, so each
 * test starts from the server's seed data.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The wish list (its items from the server; one opens on its store page) and subscriptions (cancel one). */
@RunWith(RobolectricTestRunner.class)
public class WishListAndSubscriptionsTest {

    @Test
    public void wishListShowsTheUsersItemsAndOpensOne() throws Exception {
        StoreTestSupport.signIn(StoreTestSupport.server(), "user1");
        MyWishListActivity activity = Robolectric.buildActivity(MyWishListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Rows appear only after a background load posts to the main looper, so the test polls: up
        // to 200 rounds of idling plus 50 ms, roughly 10 seconds, before asserting.
        StoreTestSupport.waitFor(() -> list.getChildCount() == 2);
        assertTrue(StoreTestSupport.showsText(list, "Physics Basics"));
        assertTrue(StoreTestSupport.showsText(list, "Free Chemistry Intro"));

        list.getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("physics-basics", next.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void cancelledSubscriptionCanBeKeptAgain() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreTestSupport.signIn(server, "user1");
        MySubscriptionsActivity activity = Robolectric.buildActivity(MySubscriptionsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        StoreTestSupport.waitFor(() -> list.getChildCount() == 1);
        assertTrue(StoreTestSupport.showsText(list, "Physics Basics"));

        list.getChildAt(0).findViewById(R.id.subscription_action).performClick();
        // The list keeps its single row after a cancel, so the wait watches the label, which turns
        // to "Keep subscription".
        StoreTestSupport.waitFor(() -> list.getChildCount() == 1 && StoreTestSupport.showsText(list, "Keep subscription"));
        assertEquals("cancelled", server.storeApi().subscriptionStatus("sub1"));
        assertEquals(activity.getString(R.string.subscription_will_be_canceled_on_next_billing_date), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).findViewById(R.id.subscription_action).performClick();
        // The test polls both the server status and the label, so it cannot pass on the old row
        // before the restore request has finished.
        StoreTestSupport.waitFor(() -> "active".equals(server.storeApi().subscriptionStatus("sub1")) && StoreTestSupport.showsText(list, "Cancel subscription"));
        assertEquals("active", server.storeApi().subscriptionStatus("sub1"));
    }
}
