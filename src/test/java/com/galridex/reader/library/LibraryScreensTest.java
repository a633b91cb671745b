/*
 * Checks several library screens under Robolectric. These are the screen that marks a course item
 * done and returns to the contents, the two-page course guide, access-code redemption, and the
 * redirect to the maintenance screen. Tests that need the server sign in as user1 and then poll
 * with waitFor, since these screens answer asynchronously. Some afterwards read the stub's course
 * or library state to confirm what the server recorded. The maintenance test switches maintenance
 * mode on the StubServer that signIn returns and switches it off again at the end.
 */
package com.galridex.reader.library;

import static com.galridex.reader.library.LibraryTestSupport.signIn;
import static com.galridex.reader.library.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.activity.CourseGuideActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.EmptyActivity;
import com.galridex.reader.activity.RedeemCouponActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.CourseApi;
import stubserver.LibraryApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private static EmptyActivity nextItem(String itemId) {
        // Course c1 and the given item id are the only extras; setup runs the activity's work on
        // them, and each test then just waits for the result.
        Intent intent = new Intent(ApplicationLevel.getInstance(), EmptyActivity.class)
                .putExtra("COURSE_ID", "c1").putExtra("CURRENT_ITEM_ID", itemId);
        return Robolectric.buildActivity(EmptyActivity.class, intent).setup().get();
    }

    @Test
    public void finishingAnItemReturnsToTheContentsWithTheNextItemEnabled() throws Exception {
        signIn("user1", "{}");
        EmptyActivity activity = nextItem("i1");
        // Finishing is the sign that the server call returned and the activity moved on to the
        // contents screen.
        waitFor(activity::isFinishing);

        Intent toc = shadowOf(activity).getNextStartedActivity();
        assertEquals(CourseTocActivity.class.getName(), toc.getComponent().getClassName());
        assertTrue(toc.getBooleanExtra("ENABLE_NEXT_ITEM", false));
        // The stub's enrollment for user1 in c1 must show i1 completed, proving the request
        // reached the server and not just the UI.
        assertTrue(CourseApi.enrollment("user1", "c1").getJSONObject("progress").getJSONObject("i1").getBoolean("completed"));
    }

    @Test
    public void anItemOutsideTheCourseShowsTheServersMessage() throws Exception {
        signIn("user1", "{}");
        // i9 belongs to none of user1's courses in the stub, so the server's message comes back as
        // a toast and the activity stays open.
        EmptyActivity activity = nextItem("i9");
        waitFor(() -> "No such item in your courses".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theCourseGuidePagesThenCloses() {
        // No sign-in is needed because the guide never calls the server.
        CourseGuideActivity activity = Robolectric.buildActivity(CourseGuideActivity.class).setup().get();
        activity.findViewById(R.id.course_guide_got_it_button_1).performClick();
        // The first button flips to the second page (child index 1); the second button finishes
        // the activity.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.course_guide_flipper)).getDisplayedChild());
        activity.findViewById(R.id.course_guide_got_it_button_2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAccessCodeAddsItsCourseToTheLibrary() throws Exception {
        signIn("user1", "{}");
        RedeemCouponActivity activity = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.redeem_code_field);
        // Applying with an empty field fails locally with the access_code_empty error, so no wait
        // is needed.
        activity.findViewById(R.id.redeem_apply_button).performClick();
        assertEquals(activity.getString(R.string.access_code_empty), code.getError().toString());

        // An unknown code is sent to the server, whose message returns later as the field's error,
        // hence the polling.
        code.setText("NOPE");
        activity.findViewById(R.id.redeem_apply_button).performClick();
        waitFor(() -> code.getError() != null && code.getError().toString().equals("Invalid access code"));

        // A code the stub accepts; success finishes the activity and adds c3 to user1's owned list
        // in the stub's state.
        code.setText("welcome1");
        activity.findViewById(R.id.redeem_apply_button).performClick();
        waitFor(activity::isFinishing);
        // The owned array's JSON text is searched for the quoted id, so a longer id merely
        // containing c3 would not match.
        assertTrue(LibraryApi.state().getJSONObject("owned").getJSONArray("user1").toString().contains("\"c3\""));
    }

    @Test
    public void aServerUnderMaintenanceOpensTheMaintenanceScreen() throws Exception {
        StubServer server = signIn("user1", "{}");
        // Maintenance is switched on before the activity is built, so the apply request meets it.
        server.setMaintenance(true);
        RedeemCouponActivity activity = Robolectric.buildActivity(RedeemCouponActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.redeem_code_field)).setText("WELCOME1");
        activity.findViewById(R.id.redeem_apply_button).performClick();

        // The maintenance screen is started through the application context, so the application's
        // shadow is polled; peek leaves the intent in place for the get below.
        waitFor(() -> shadowOf(ApplicationLevel.getInstance()).peekNextStartedActivity() != null);
        assertEquals(AppMaintenanceActivity.class.getName(),
                shadowOf(ApplicationLevel.getInstance()).getNextStartedActivity().getComponent().getClassName());
        // Switches maintenance off on the same server before the test ends.
        server.setMaintenance(false);
    }
}
