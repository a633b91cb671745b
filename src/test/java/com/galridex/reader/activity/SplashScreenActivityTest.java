/*
 * Launches SplashScreenActivity under Robolectric against StubServer and checks which screens it
 * starts: the login screen when no session is set in the test, or home with a shortcut's book
 * reader over it for a signed-in user. Before each test the server is reset, and the launch helper
 * advances the main looper and sleeps until the splash finishes, giving its background requests
 * time to complete.
 */
package com.galridex.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private ApplicationLevel app;

    @Before
    public void setUp() {
        StubServer.start().reset();
        // The Robolectric application is cast to ApplicationLevel, so the manifest's application
        // class must be of that type.
        app = (ApplicationLevel) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher and waits for the first screen it opens. */
    private SplashScreenActivity launch(Intent intent) throws InterruptedException {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Polls at most 200 rounds of 50 ms looper time plus 50 ms sleep; it returns even if the
        // splash never finished, leaving the assertions to fail.
        for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return splash;
    }

    @Test
    public void newUserGetsTheLoginScreenAndTheOrganizationsSettings() throws Exception {
        SplashScreenActivity splash = launch(new Intent(Intent.ACTION_MAIN));

        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The organization's settings are fetched during launch and kept in the session, where
        // this name is read back.
        assertEquals("Example Academy", SessionUtility.getInstance(app).getOrganizationInfoByString("name"));
    }

    @Test
    public void loggedInUserGetsHomeAndAShortcutsBookOpensOverIt() throws Exception {
        app.setUserId("user1");
        // A session created in the server's store for user1 makes the splash treat the user as
        // logged in.
        app.setSessionId(StubServer.get().store().createSession("user1"));
        Intent shortcut = new Intent(Intent.ACTION_MAIN)
                .putExtra("BOOK_ID_EXIST", "book1").putExtra("BOOK_TYPE", "pdf").putExtra("BOOK_TITLE", "Algebra");

        SplashScreenActivity splash = launch(shortcut);

        // startActivities: the book's reader is on top, home under it
        Intent book = shadowOf(splash).getNextStartedActivity();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.PDF_READER, book.getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The shortcut's book extras are passed on to the reader intent unchanged.
        assertEquals("book1", book.getStringExtra("BOOK_ID_EXIST"));
        assertTrue(splash.isFinishing());
    }
}
