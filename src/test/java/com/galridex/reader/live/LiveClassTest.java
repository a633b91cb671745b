/*
 * Drives the live-class screens under Robolectric against StubServer: most tests log a user in
 * with login, open the landing page for one live item, then use await until the page reaches a
 * state before asserting. The landing page's join button hands off by intent to
 * DyteMeetingActivity or LargeScaleWebinarActivity, and the tests build those screens from the
 * captured intent to check what it carries. The user and session ids live on the ApplicationLevel
 * singleton, and login resets the server's store, so each test starts from the same seeded
 * classes.
 */
package com.galridex.reader.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.DyteMeetingActivity;
import com.galridex.reader.activity.LargeScaleWebinarActivity;
import com.galridex.reader.fragments.LargeScaleWebinarOptionsSheet;
import com.galridex.reader.fragments.WebinarPlayerFragment;
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity;

import dyte.io.uikit.DyteUIKitBuilder;
import dyte.io.uikit.screens.DyteMeetingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import ua.naiksoftware.stomp.Stomp;

@RunWith(RobolectricTestRunner.class)
public class LiveClassTest {

    /**
     * Resets the server's data first, then stores on ApplicationLevel the user id and a session
     * that the server's store created for that user, so screens opened afterwards run as a
     * logged-in user.
     */
    private static void login(String userId) {
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel.getInstance().setUserId(userId);
        ApplicationLevel.getInstance().setSessionId(server.store().createSession(userId));
    }

    /**
     * Checks the condition up to 200 times, running pending main-looper work and sleeping 50 ms
     * between checks, so it gives up after about 10 seconds without failing; the caller's
     * assertion reports the timeout. The final idle runs callbacks posted by whatever made the
     * condition true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the landing page for one item through create, start and resume; its views change
     * after setup, so callers await them rather than read them at once.
     */
    private static LiveSessionsLandingPageActivity landing(String itemId) {
        Intent intent = new Intent(ApplicationLevel.getInstance(), LiveSessionsLandingPageActivity.class).putExtra("ITEM_ID", itemId);
        return Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, intent).setup().get();
    }

    @Test
    public void joiningALiveClassOpensTheMeetingWithTheServersToken() throws Exception {
        login("user1");
        LiveSessionsLandingPageActivity page = landing("live1");
        // The button is clicked only once it shows, so the click reaches a page that is ready to
        // join.
        await(() -> page.joinButton.getVisibility() == View.VISIBLE);
        page.joinButton.performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent meeting = shadowOf(page).getNextStartedActivity();
        String token = meeting.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN");
        assertTrue(token.startsWith("participant-"));
        assertEquals("course1", meeting.getStringExtra("COURSE_ID"));

        // Building the meeting from the captured intent checks that the token reaches the Dyte UI
        // kit's meeting info and that the kit's meeting fragment is the activity's first fragment.
        DyteMeetingActivity activity = Robolectric.buildActivity(DyteMeetingActivity.class, meeting).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(token, DyteUIKitBuilder.getDyteUIKit().getMeeting().getMeetingInfo().getAuthToken());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DyteMeetingFragment);
    }

    @Test
    public void aClassNotYetStartedShowsTheCountdownAndNoJoin() throws Exception {
        login("user1");
        LiveSessionsLandingPageActivity page = landing("live2");
        await(() -> page.status.getText().toString().startsWith("Starts in"));
        // Days come first, then a zero-padded clock; for example "Starts in 3 days 04:05:06"
        // matches, because the pattern needs one or more day digits and exactly two digits for
        // each clock part.
        assertTrue(page.status.getText().toString().matches("Starts in \\d+ days \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.GONE, page.joinButton.getVisibility());
    }

    @Test
    public void aUserWithoutAValidEnrollmentCannotReachTheClass() throws Exception {
        // Same class as the joining test, but as user2; the page must end on the not-found status.
        login("user2");
        LiveSessionsLandingPageActivity page = landing("live1");
        await(() -> page.status.getText().toString().equals("Live class not found"));
        assertEquals("Live class not found", page.status.getText().toString());
    }

    @Test
    public void registeringForAPaidCoursesSessionShowsTheRefusal() throws Exception {
        login("user1");
        // With trigger_registration the page registers for live5 as it opens; that course is paid,
        // so the refusal becomes the status and the join button stays hidden.
        Intent intent = new Intent(ApplicationLevel.getInstance(), LiveSessionsLandingPageActivity.class)
                .putExtra("ITEM_ID", "live5").putExtra("trigger_registration", true);
        LiveSessionsLandingPageActivity page = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, intent).setup().get();
        String refusal = "This live session is part of a paid course; buy the course to join it";
        await(() -> page.status.getText().toString().equals(refusal));
        assertEquals(refusal, page.status.getText().toString());
        assertEquals(View.GONE, page.joinButton.getVisibility());
    }

    @Test
    public void theClassEndedEventClosesTheMeeting() throws Exception {
        login("user1");
        // The meeting is opened directly from a hand-built intent, with no landing page or server
        // token.
        Intent intent = new Intent(ApplicationLevel.getInstance(), DyteMeetingActivity.class)
                .putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", "participant-1").putExtra("ITEM_ID", "live1")
                .putExtra("COURSE_ID", "course1").putExtra("COURSE_ASSET_TYPE", "liveclass").putExtra("CHAT_TOKEN", "chat-1");
        DyteMeetingActivity activity = Robolectric.buildActivity(DyteMeetingActivity.class, intent).setup().get();
        // The class's socket topic, as the live-class server publishes to it.
        await(() -> {
            // The event is sent again on every check, since the activity may not have subscribed
            // before the first send; blockingAwait makes each send finish before the looper is
            // idled.
            Stomp.over(Stomp.ConnectionProvider.OKHTTP, "test").send("/topic/public.live1", "{\"event\":\"CLASS_ENDED\"}").blockingAwait();
            shadowOf(Looper.getMainLooper()).idle();
            return activity.isFinishing();
        });
        assertTrue(activity.isFinishing());
        // Closing on the event leaves the default cancelled result code.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aWebinarsOptionsJoinTheInteractiveClassOrLeave() throws Exception {
        login("user1");
        LiveSessionsLandingPageActivity page = landing("live3");
        await(() -> page.joinButton.getVisibility() == View.VISIBLE);
        page.joinButton.performClick();
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        // live3 is a webinar, so joining opens the large-scale webinar screen instead of the
        // meeting.
        assertEquals(LargeScaleWebinarActivity.class.getName(), intent.getComponent().getClassName());

        LargeScaleWebinarActivity webinar = Robolectric.buildActivity(LargeScaleWebinarActivity.class, intent).setup().get();
        WebinarPlayerFragment player = (WebinarPlayerFragment) webinar.getSupportFragmentManager().findFragmentByTag("player");
        // The countdown runs in the player's composition, which needs frames: let the clock move.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each check advances the paused clock by 100 ms, so 200 checks give the countdown up
            // to 20 seconds of simulated time to reach "Live".
            return "Live".equals(player.getCountdownText().getValue());
        });
        assertEquals("Live", player.getCountdownText().getValue());
        webinar.showOptions();
        shadowOf(Looper.getMainLooper()).idle();
        LargeScaleWebinarOptionsSheet sheet = (LargeScaleWebinarOptionsSheet) webinar.getSupportFragmentManager().findFragmentByTag("webinarOptions");
        // Once the class is live, option one must leave the webinar with two stream loads in all.
        sheet.binding.optionOne.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, webinar.getStreamLoads());

        // The sheet is shown again and fetched again by tag, so the checks below act on the newly
        // shown sheet.
        webinar.showOptions();
        shadowOf(Looper.getMainLooper()).idle();
        sheet = (LargeScaleWebinarOptionsSheet) webinar.getSupportFragmentManager().findFragmentByTag("webinarOptions");
        assertEquals(View.VISIBLE, sheet.binding.optionTwo.getVisibility());
        // Option two moves to the interactive meeting with the same participant token and finishes
        // the webinar.
        sheet.binding.optionTwo.performClick();
        Intent meeting = shadowOf(webinar).getNextStartedActivity();
        assertEquals(DyteMeetingActivity.class.getName(), meeting.getComponent().getClassName());
        assertEquals(intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN"), meeting.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN"));
        assertTrue(webinar.isFinishing());
    }

    @Test
    public void aWebinarTurnedSidewaysKeepsItsPlayer() {
        // An empty STREAM_URL is enough to build the player here, with no login or server.
        Intent intent = new Intent(ApplicationLevel.getInstance(), LargeScaleWebinarActivity.class).putExtra("STREAM_URL", "");
        ActivityController<LargeScaleWebinarActivity> webinar = Robolectric.buildActivity(LargeScaleWebinarActivity.class, intent).setup();
        // recreate runs the configuration-change path, destroying and rebuilding the activity as
        // turning the device does.
        webinar.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // One player, on the page: the one from before the turn is not left running unseen.
        assertEquals(1, webinar.get().getSupportFragmentManager().getFragments().size());
        assertTrue(webinar.get().getSupportFragmentManager().findFragmentByTag("player").getView().isAttachedToWindow());
    }
}
