package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CommentDetailActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.WebFragment;
import com.galridex.reader.home.activities.AboutUsActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.AppUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The app run as a new user would, from its launcher against the stand-in server: log in with
 * email and password, then each of home's tabs and a screen it leads to, the drawer, and log out. A screenshot of each screen goes to
 * target/screens/. README.md's start command runs this test alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    private static final File SCREENS = new File("target/screens");
    private int shots;

    @Test
    public void fromTheLauncherThroughLoginToEachTab() throws Exception {
        StubServer.start().reset();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);

        Activity splash = open(launch, SplashScreenActivity.class, "splash");
        await(splash::isFinishing);
        Activity login = open(next(splash), LoginActivity.class, "login");

        login.findViewById(R.id.btnEmailLogin).performClick();
        Activity email = open(next(login), EmailPhoneLoginActivity.class, "email-login");
        ((EditText) email.findViewById(R.id.edtEmail)).setText("asha@courses.example");
        ((EditText) email.findViewById(R.id.edtPassword)).setText("secret1");
        View submit = email.findViewById(R.id.btnSubmit);
        await(submit::isEnabled);
        submit.performClick();
        Intent[] toHome = new Intent[1];
        await(() -> (toHome[0] = shadowOf(email).getNextStartedActivity()) != null);

        assertEquals(HomeActivity.class.getName(), toHome[0].getComponent().getClassName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, toHome[0]).setup();
        HomeActivity home = controller.get();
        idle();
        shot(home, "home-store");
        tapRow(tab(home), R.id.course_items_list, 0);
        open(started(home, StoreCourseDetailActivity.class), StoreCourseDetailActivity.class, "store-course-detail",
                detail -> detail.findViewById(R.id.container).getVisibility() == View.VISIBLE);

        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.library);
        idle();
        shot(home, "home-library");
        ((TabLayout) tab(home).findViewById(R.id.library_sections)).getTabAt(0).select();
        idle();
        tapRow(tab(home), R.id.course_items_list, 0);
        open(started(home, CourseTocActivity.class), CourseTocActivity.class, "library-course-contents",
                toc -> ((ViewPager) toc.findViewById(R.id.store_category_viewpager)).getAdapter() != null);

        tabs.setSelectedItemId(R.id.graphyai);
        await(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof WebFragment);
        shot(home, "home-graphyai");

        tabs.setSelectedItemId(R.id.community);
        idle();
        shot(home, "home-community");
        tapRow(tab(home), R.id.discussion_vertical_list, 2);
        open(started(home, CommentDetailActivity.class), CommentDetailActivity.class, "community-post");

        tabs.setSelectedItemId(R.id.account);
        idle();
        shot(home, "home-account");
        home.findViewById(R.id.my_profile_pic).performClick();
        idle();
        shot(home, "account-edit-profile");

        // The drawer opens with a swipe from the edge; its pages open from there.
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        shot(home, "home-drawer");
        home.findViewById(R.id.drawer_about_us).performClick();
        idle();
        open(next(home), AboutUsActivity.class, "drawer-about-us");

        // Log out: home's LOGOUT route (a pushed GO_TO_TAB) goes back to the login screen.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("GO_TO_TAB", "LOGOUT"));
        await(home::isFinishing);
        open(next(home), LoginActivity.class, "logged-out");
        assertFalse(AppUtils.isUserLoggedIn(home));
    }

    /** Starts the activity an intent names, checks which it is and saves its screenshot. */
    private Activity open(Intent intent, Class<? extends Activity> expected, String name) throws Exception {
        return open(intent, expected, name, activity -> true);
    }

    /** As above, once the screen is ready (its content comes from the server). */
    private Activity open(Intent intent, Class<? extends Activity> expected, String name, Predicate<Activity> ready) throws Exception {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        await(() -> ready.test(activity));
        shot(activity, name);
        return activity;
    }

    /** The shown tab's view (the fragment in home's frame_container). */
    private static View tab(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container).requireView();
    }

    /** Waits for a row of the list to show, then taps it. */
    private static void tapRow(View root, int listId, int position) throws InterruptedException {
        RecyclerView list = root.findViewById(listId);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The screen of this class that the activity started last (home may also open others, such as its guide). */
    private static Intent started(Activity activity, Class<? extends Activity> screen) {
        Intent found = null;
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                found = next;
            }
        }
        assertNotNull("no " + screen.getSimpleName() + " started", found);
        return found;
    }

    private static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(SCREENS, String.format("%02d-%s.png", ++shots, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Lets the main looper run until the condition holds (server calls run on other threads). The
     * condition is asked once per try, so it may take from a queue (getNextStartedActivity).
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
            idle();
        }
        throw new AssertionError("timed out");
    }
}
