package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.onboarding.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 5 and 7: a course page from the server, its buy button to the cart, checkout asks a guest to log in. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailCartTest {

    @Test
    public void paidCourseGoesToCartAndCheckoutAsksGuestToLogIn() throws Exception {
        StoreTestSupport.server();
        ActivityController<StoreCourseDetailActivity> controller = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup();
        StoreCourseDetailActivity activity = controller.get();
        Button buy = activity.findViewById(R.id.course_buy_button);
        StoreTestSupport.waitFor(() -> buy.getText().toString().startsWith("BUY"));
        assertEquals("BUY ₹499", buy.getText().toString());

        buy.performClick();
        StoreTestSupport.waitFor(() -> ShoppingCartFragment.getInstance().isAdded());
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
        assertEquals("physics-basics", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());

        ShoppingCartFragment.getInstance().getView().findViewById(R.id.btn_checkout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", next.getStringExtra("IS_CART_READY"));
    }

    @Test
    public void enrolledUserOpensTheCourse() throws Exception {
        StoreTestSupport.signIn(StoreTestSupport.server(), "user2");
        StoreCourseDetailActivity activity = Robolectric.buildActivity(StoreCourseDetailActivity.class,
                new Intent().putExtra("COURSE_WEB_URL", "physics-basics")).setup().get();
        Button buy = activity.findViewById(R.id.course_buy_button);
        StoreTestSupport.waitFor(() -> buy.getText().toString().equals("Enrolled"));
        buy.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("CourseTocActivity"));
        assertEquals("physics-basics", next.getStringExtra("COURSE_ID"));
    }
}
