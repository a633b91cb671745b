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

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.AppUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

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

import stubserver.StubServer;

/**
 * The app run as a new user would, from its launcher against the stand-in server: log in with
 * email and password, then each of home's tabs, and log out. A screenshot of each screen goes to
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
        BottomNavigationView tabs = home.findViewById(R.id.bottom_navigation);
        for (int tab : new int[]{R.id.library, R.id.graphyai, R.id.community, R.id.account}) {
            tabs.setSelectedItemId(tab);
            idle();
            assertEquals(tab, tabs.getSelectedItemId());
            shot(home, "home-" + home.getResources().getResourceEntryName(tab));
        }

        // Log out: home's LOGOUT route (a pushed GO_TO_TAB) goes back to the login screen.
        controller.newIntent(new Intent(home, HomeActivity.class).putExtra("GO_TO_TAB", "LOGOUT"));
        await(home::isFinishing);
        open(next(home), LoginActivity.class, "logged-out");
        assertFalse(AppUtils.isUserLoggedIn(home));
    }

    /** Starts the activity an intent names, checks which it is and saves its screenshot. */
    private Activity open(Intent intent, Class<? extends Activity> expected, String name) throws Exception {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        shot(activity, name);
        return activity;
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
