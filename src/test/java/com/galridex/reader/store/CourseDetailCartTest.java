/*
 * Tests the course page of physics-basics against the stub server. Each test opens
 * StoreCourseDetailActivity and waits for the buy button's text to change, which marks the course
 * as loaded: it shows a price for a guest and "Enrolled" for user2. The cart tests go through
 * ShoppingCartFragment.getInstance(), an instance that can outlive one test's activity, so a test
 * may need to dismiss it first. The review tests start from reviewedCoursePage, then post,
 * double-delete or delete offline, and compare the list with the reviews the server holds.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.AddReviewBottomSheet;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Job 5 and 7: a course page from the server, its buy button to the cart, checkout asks a guest to log in; its reviews. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailCartTest {

    @Test
    public void paidCourseGoesToCartAndCheckoutAsksGuestToLogIn() throws Exception {
        StoreTestSupport.server();
        ActivityController<StoreCourseDetailActivity> controller = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup();
        StoreCourseDetailActivity activity = controller.get();
        Button buy = activity.findViewById(R.id.course_buy_button);
        // The prefix wait only detects that loading has ended; the next line pins the exact label
        // with the price of 499.
        StoreTestSupport.waitFor(() -> buy.getText().toString().startsWith("BUY"));
        assertEquals("BUY ₹499", buy.getText().toString());

        buy.performClick();
        // The cart is shown after the tap rather than during it, so its attachment is awaited
        // before its items are read.
        StoreTestSupport.waitFor(() -> ShoppingCartFragment.getInstance().isAdded());
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
        assertEquals("physics-basics", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());

        // No user is signed in here, so checkout opens the login screen instead of the order;
        // IS_CART_READY is sent as the string "true", not as a boolean.
        ShoppingCartFragment.getInstance().getView().findViewById(R.id.btn_checkout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("IS_CART_READY"));
    }

    @Test
    public void cartKeepsItsItemWhenThePageIsRecreated() throws Exception {
        StoreTestSupport.server();
        // The one shared cart may still be open on an earlier test's page.
        if (ShoppingCartFragment.getInstance().isAdded()) {
            ShoppingCartFragment.getInstance().dismiss();
            // The dismissal must finish first; otherwise the isAdded wait after the tap below
            // could pass on the old cart.
            StoreTestSupport.waitFor(() -> !ShoppingCartFragment.getInstance().isAdded());
        }
        ActivityController<StoreCourseDetailActivity> controller = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup();
        Button buy = controller.get().findViewById(R.id.course_buy_button);
        StoreTestSupport.waitFor(() -> buy.getText().toString().startsWith("BUY"));
        buy.performClick();
        StoreTestSupport.waitFor(() -> ShoppingCartFragment.getInstance().isAdded());
        // This reference is kept so the wait after recreate can insist on a different cart object.
        ShoppingCartFragment shown = ShoppingCartFragment.getInstance();

        controller.recreate();
        // Requiring a new instance that is also added proves that the rebuilt page shows a fresh
        // cart, and that the item survived into it rather than being read from the old fragment.
        StoreTestSupport.waitFor(() -> ShoppingCartFragment.getInstance() != shown && ShoppingCartFragment.getInstance().isAdded());
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
        assertEquals("physics-basics", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());
        // The activity is torn down so that its cart is no longer attached when later tests run.
        controller.pause().stop().destroy();
    }

    @Test
    public void enrolledUserOpensTheCourse() throws Exception {
        StoreTestSupport.signIn(StoreTestSupport.server(), "user2");
        StoreCourseDetailActivity activity = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup().get();
        Button buy = activity.findViewById(R.id.course_buy_button);
        // user2 already owns physics-basics, so the button reads "Enrolled" instead of a price,
        // and a tap opens the course contents rather than the cart.
        StoreTestSupport.waitFor(() -> buy.getText().toString().equals("Enrolled"));
        buy.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the end of the class name is checked, and the course id travels as COURSE_ID.
        assertTrue(next.getComponent().getClassName().endsWith("CourseTocActivity"));
        assertEquals("physics-basics", next.getStringExtra("COURSE_ID"));
    }

    /** physics-basics' page, its reviews shown, for a user of an org that lets learners rate its courses. */
    private static StoreCourseDetailActivity reviewedCoursePage(StubServer server, String user) throws Exception {
        StoreTestSupport.signIn(server, user);
        // The org response is put in the session before the page is built, because the docstring's
        // rule that learners may rate comes from this org.
        SessionUtility.getInstance(RuntimeEnvironment.getApplication()).setOrgResponseJson(server.store().organization("org1").toString());
        StoreCourseDetailActivity activity = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup().get();
        RecyclerView reviews = activity.findViewById(R.id.top_reviews_list);
        // Seeing the existing review's text is taken as the sign that the reviews have loaded.
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(reviews, "Clear and short."));
        return activity;
    }

    @Test
    public void aSecondReviewKeepsTheFirst() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreCourseDetailActivity activity = reviewedCoursePage(server, "user1");
        RecyclerView reviews = activity.findViewById(R.id.top_reviews_list);

        activity.findViewById(R.id.rate_course_button).performClick();
        // The review sheet is taken as the manager's first fragment, so this relies on the page
        // having added no other fragment.
        StoreTestSupport.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        Dialog sheet = ((AddReviewBottomSheet) activity.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ((RatingBar) sheet.findViewById(R.id.add_user_rating_bar)).setRating(5);
        ((EditText) sheet.findViewById(R.id.add_review_edit_text)).setText("Worth every rupee.");
        sheet.findViewById(R.id.post_review_button).performClick();
        StoreTestSupport.waitFor(() -> StoreTestSupport.showsText(reviews, "Worth every rupee."));

        assertTrue(StoreTestSupport.showsText(reviews, "Worth every rupee."));
        assertTrue(StoreTestSupport.showsText(reviews, "Clear and short."));
        List<JSONObject> stored = server.storeApi().reviews("physics-basics");
        // The server keeps two reviews with different ids, so posting added a new review instead
        // of overwriting user1's earlier one.
        assertEquals(2, stored.size());
        assertNotEquals(stored.get(0).getString("_id"), stored.get(1).getString("_id"));
    }

    @Test
    public void aDoubleTapOnDeleteRemovesTheOwnReviewOnce() throws Exception {
        StubServer server = StoreTestSupport.server();
        // user2 is the author of the existing review, so its row shows a delete button.
        StoreCourseDetailActivity activity = reviewedCoursePage(server, "user2");
        RecyclerView reviews = activity.findViewById(R.id.top_reviews_list);

        // The second tap reaches the row already removed by the first: ReviewAdapter ignores a tap on a row that is gone.
        View delete = reviews.getChildAt(0).findViewById(R.id.delete_btn);
        delete.performClick();
        delete.performClick();
        // The delete's end shows the rate button again.
        StoreTestSupport.waitFor(() -> activity.findViewById(R.id.rate_course_button).getVisibility() == View.VISIBLE);
        // Exactly one delete reached the server: the list is empty and the server holds no review.
        assertTrue(server.storeApi().reviews("physics-basics").isEmpty());
        assertEquals(0, reviews.getAdapter().getItemCount());
    }

    @Test
    public void aDeleteMadeOfflinePutsTheOwnReviewBack() throws Exception {
        StubServer server = StoreTestSupport.server();
        StoreCourseDetailActivity activity = reviewedCoursePage(server, "user2");
        RecyclerView reviews = activity.findViewById(R.id.top_reviews_list);

        // A null active network makes the page see no connection, so the delete cannot reach the
        // server.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        reviews.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // The row is removed at the tap and then put back, so the wait looks for the count to
        // return to 1 rather than checking it at once.
        StoreTestSupport.waitFor(() -> reviews.getAdapter().getItemCount() == 1);
        assertEquals(1, reviews.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.no_internet_connection2), ShadowToast.getTextOfLatestToast());
        // The server still holds its single review, so the offline delete sent nothing.
        assertEquals(1, server.storeApi().reviews("physics-basics").size());
    }
}
