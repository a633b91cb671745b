/*
 * Exercises HomeActivity's bottom tabs, GO_TO_TAB routing, cart banner, terms, update and consent
 * prompts, and the return to the library after a product is added, against a stub server reset
 * before each test. Each test first edits the stub's org JSON, then logIn writes org, user, auth
 * token and saved credentials into SessionUtility, and only then start builds the activity, which
 * reads them as it starts. start and select idle the main looper for 300 ms so posted work runs,
 * and await adds real sleeps for server calls made on other threads. Outcomes are read from the
 * visible fragment in frame_container, the bottom navigation's selection, started intents, dialogs
 * and the Analytics log tag.
 */
package com.galridex.reader.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.community.activities.MessageActivity;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginLogoutWebViewActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.fragments.AccountFragment;
import com.galridex.reader.fragments.TermsUpdatedDialog;
import com.galridex.reader.fragments.WebFragment;
import com.galridex.reader.home.fragments.CommunityFragment;
import com.galridex.reader.home.fragments.LibraryFragment;
import com.galridex.reader.home.fragments.MembershipSheets;
import com.galridex.reader.home.fragments.StoreFragmentOld;
import com.galridex.reader.onboarding.activities.LoginActivity;
import com.galridex.reader.utility.AddProductToLibrary;
import com.galridex.reader.utility.BundleKeys;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private StubServer server;
    private SessionUtility session;
    /**
     * Tests change this org1 JSON before logIn, which stores it in the session as a string, so
     * later edits do not reach the session's copy.
     */
    private JSONObject org;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        org = server.store().organization("org1");
        // The application's SessionUtility, which logIn fills and the tests read back.
        session = SessionUtility.getInstance(RuntimeEnvironment.getApplication());
        // The store tab asks for these when not granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        // The available update is set through a static factory, so it is cleared after each test
        // to keep it from prompting in later tests.
        AppUpdateManagerFactory.clearAvailableUpdate();
    }

    private void logIn(String userId) throws Exception {
        // Fills the session as a login would: org id and JSON, user id, a fresh stub session token
        // and the user's JSON.
        session.setOrgId("org1");
        session.setOrgResponseJson(org.toString());
        session.setUserId(userId);
        session.setAuthToken(server.store().createSession(userId));
        JSONObject user = server.store().user(userId);
        session.setUserJson(user.toString());
        // As a login keeps them: ApiClient logs in again with these when a session times out.
        session.saveLogin(user.getString("email"), user.getString("password"), "", "", user.getString("name"), "");
        // The store's first-visit guide (HomeScreenOverlayActivity) has been seen already.
        session.updateUserGuideFlagForStore(false);
    }

    private HomeActivity start(Intent intent) {
        // setup runs create, start and resume, and the idle then runs what they posted.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private HomeActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private static void idle() {
        // idleFor advances the looper clock 300 ms, running posted and delayed work due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Idles the main looper until the condition holds (server calls run on other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep and a 300 ms idle; the final assertTrue fails the test
        // if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment shown(HomeActivity activity) {
        // Several fragments may sit in frame_container; only a visible one counts as shown, and
        // null is returned when none is.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.frame_container && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static void select(HomeActivity activity, int itemId) {
        // setSelectedItemId notifies the navigation's item listener as a tap would, and the idle
        // lets the fragment switch run.
        activity.binding.bottomNavigation.setSelectedItemId(itemId);
        idle();
    }

    @Test
    public void opensEachTab() throws Exception {
        // discussion turns on the community tab, avatarLogInPublish the AI tab, and the
        // android_logged_in bot gives the slug and name the AI page uses.
        org.put("discussion", true).put("avatarLogInPublish", true)
                .put("aiBots", new JSONObject().put("android_logged_in", new JSONObject().put("slug", "tutor").put("name", "Study Buddy")));
        logIn("user1");
        HomeActivity activity = start();
        // The store is the tab shown first.
        assertTrue(shown(activity) instanceof StoreFragmentOld);

        select(activity, R.id.library);
        assertTrue(shown(activity) instanceof LibraryFragment);
        assertEquals("Library", activity.getTitle().toString());

        select(activity, R.id.community);
        assertTrue(shown(activity) instanceof CommunityFragment);
        assertEquals("Discussions", activity.getTitle().toString());

        select(activity, R.id.account);
        assertTrue(shown(activity) instanceof AccountFragment);
        assertEquals("Account", activity.getTitle().toString());

        // A tab shown again has its own title back.
        select(activity, R.id.library);
        assertEquals("Library", activity.getTitle().toString());
        select(activity, R.id.account);
        assertEquals("Account", activity.getTitle().toString());

        select(activity, R.id.graphyai);
        // The AI tab's page is only shown after a server call, so await polls for it.
        await(() -> shown(activity) instanceof WebFragment);
        assertEquals("AI Tutor", activity.getTitle().toString());
        String url = shadowOf((WebView) shown(activity).getView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://courses.example/ai/bot?orgId=org1&mobile=mobile&os=android&authToken="));
        // The bot's name is percent-encoded, "Study Buddy" becoming Study%20Buddy, and in the bot
        // address only the colon is encoded, as %3A.
        assertTrue(url, url.endsWith("&userId=user1&botUrl=https%3A//courses.example/talk/tutor&botName=Study%20Buddy"));
        // Fetching the address checks that the stub really serves the bot's page.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Study Buddy</h1>"));
    }

    @Test
    public void theCommunityTabOfAnOrgWithAScenesKeyLoadsItsPage() throws Exception {
        // With a scenesKey, the community tab is a WebFragment that loads the scenes page named by
        // that key.
        org.put("discussion", true).put("scenesKey", "academy-scenes");
        logIn("user1");
        HomeActivity activity = start();
        select(activity, R.id.community);
        await(() -> shown(activity) instanceof WebFragment);
        String url = shadowOf((WebView) shown(activity).getView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://community.courses.example/scenes/academy-scenes?userId=user1"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Example Academy community</h1>"));
    }

    @Test
    public void aiTabWithoutAPublishedBotFallsBackToTheStore() throws Exception {
        // The AI tab is published but no bot is configured, so there is nothing for it to show.
        org.put("avatarLogInPublish", true).remove("aiBots");
        logIn("user1");
        HomeActivity activity = start();
        select(activity, R.id.graphyai);
        // The navigation falls back to the home item and the store.
        await(() -> activity.binding.bottomNavigation.getSelectedItemId() == R.id.home);
        assertTrue(shown(activity) instanceof StoreFragmentOld);
    }

    @Test
    public void aCommunityOnlyAppWithoutTheAiTabOpensTheAccountTab() throws Exception {
        // A community-only app with the AI tab off lands on the account tab at start.
        org.put("communityOnlyApp", true).put("discussion", true).put("avatarLogInPublish", false);
        logIn("user1");
        HomeActivity activity = start();
        assertEquals(R.id.account, activity.binding.bottomNavigation.getSelectedItemId());
        assertTrue(shown(activity) instanceof AccountFragment);
    }

    @Test
    public void libraryAsksALoggedOutUserToLogIn() {
        // There is no logIn here, so the session holds no user.
        HomeActivity activity = start();
        // The library is not shown; a dialog asking to log in is shown instead.
        assertTrue(!(shown(activity) instanceof LibraryFragment));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is started with GO_TO_TAB set to LIBRARY.
        assertEquals("LIBRARY", next.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void goToTabOpensTheRoutedPage() throws Exception {
        logIn("user1");
        // GO_TO_TAB ABOUT starts AboutUsActivity, while the frame keeps the store.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("GO_TO_TAB", "ABOUT");
        HomeActivity activity = start(intent);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(activity) instanceof StoreFragmentOld);
    }

    @Test
    public void cartBannerShowsTheSessionsCart() throws Exception {
        logIn("user1");
        // Two cart items with subtotals of 199.5 and 300.4.
        session.setCartJson(new JSONArray()
                .put(new JSONObject().put("itemId", "c1").put("itemName", "Algebra").put("imageSrc", "").put("subTotal", "199.5"))
                .put(new JSONObject().put("itemId", "c2").put("itemName", "Physics").put("imageSrc", "").put("subTotal", "300.4"))
                .toString());
        HomeActivity activity = start();
        assertEquals(View.VISIBLE, activity.binding.bottomBarCartItemsContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.cartItemImageView2.getVisibility());
        // The banner counts the items and totals them without decimals: 199.5 + 300.4 = 499.9,
        // shown as ₹500.
        assertEquals("2 items", activity.binding.cartItemsText.getText().toString());
        assertEquals("₹500", activity.binding.totalPriceText.getText().toString());
    }

    @Test
    public void newerTermsAreShownAndAcceptedOnTheServer() throws Exception {
        // The org's terms are at version 2 and the user accepted version 1, so the terms dialog is
        // shown at start.
        org.put("termsOfUseVersion", 2);
        server.store().user("user1").put("termsOfUseVersion", 1);
        logIn("user1");
        HomeActivity activity = start();
        FragmentManager fm = activity.getSupportFragmentManager();
        TermsUpdatedDialog dialog = null;
        // The dialog is found among the activity's fragments; the last match is the one kept.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof TermsUpdatedDialog) dialog = (TermsUpdatedDialog) fragment;
        }
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.btn_accept).performClick();
        // Accepting raises the session's version to 2, and the server's record is checked after
        // that.
        await(() -> session.getUserIntValue("termsOfUseVersion", 0) == 2);
        assertEquals(2, server.store().user("user1").optInt("termsOfUseVersion"));
    }

    @Test
    public void forcedUpdateIsOfferedAgainWhenCancelled() throws Exception {
        // An update is made available before start, so the home screen launches the update flow
        // for a result as it starts.
        AppUpdateManagerFactory.setAvailableUpdate(5, 30);
        logIn("user1");
        HomeActivity activity = start();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppUpdateManager.UPDATE_FLOW, prompt.intent.getAction());
        assertEquals(119, prompt.requestCode);

        // Cancelling the flow makes the activity start it again, as the next assertion finds.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(AppUpdateManager.UPDATE_FLOW, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private static Intent goTo(String tab) {
        return new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("GO_TO_TAB", tab);
    }

    @Test
    public void marketingConsentAnsweredAfterARotationRecordsTheSocialSignUp() throws Exception {
        // marketingConsentRequired makes a sign-up ask for consent in a dialog.
        org.put("marketingConsentRequired", true);
        logIn("user1");
        // The extras mark a social sign-up, its auth group and a referral code, which must all
        // reach the analytics event.
        Intent signUp = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("IS_SIGN_UP", true)
                .putExtra("IS_SOCIAL_LOGIN", true).putExtra("group", "google").putExtra("REFERRAL_CODE", "FRIEND5");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, signUp).setup();
        idle();
        // recreate rebuilds the activity with the same intent, as a rotation would, before the
        // consent is answered.
        controller.recreate();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The log line shows that the auth group and referral survived the recreation and that
        // consent was recorded as true.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("user_sign_up auth=google referral=FRIEND5 consent=true")));
    }

    @Test
    public void goToTabOpensTheLibraryAnOrderAndTheOrgsPage() throws Exception {
        // fbPage under footerOptions is the address the FACEBOOK route opens.
        org.put("footerOptions", new JSONObject().put("fbPage", "https://social.example/academy"));
        logIn("user1");
        // The controller is kept, so later intents reach the same activity through newIntent.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, goTo("LIBRARY")).setup();
        idle();
        Fragment top = controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(top instanceof LibraryFragment && top.isVisible());

        // A login that was headed for an order passes its extras on to the order page.
        controller.newIntent(goTo("ORDER_DETAILS").putExtra("ORDER_ID", "o7"));
        // The new intent is handled on the main looper, which the idle runs.
        idle();
        Intent order = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
        // The order page is told it follows a login and gets the ORDER_ID passed on.
        assertTrue(order.getBooleanExtra("is_login", false));
        assertEquals("o7", order.getStringExtra("ORDER_ID"));

        controller.newIntent(goTo("FACEBOOK"));
        idle();
        // FACEBOOK opens the org's fbPage with ACTION_VIEW.
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://social.example/academy", page.getDataString());
    }

    /** Takes the added item's dialog's "Go to library" to home. */
    private HomeActivity goToLibraryAfterAdding(Activity store) throws Exception {
        // ProgressDialog extends android.app.AlertDialog, so the second check skips the progress
        // dialog shown while adding and waits for the result dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button has the store screen start home, and that very intent is used to
        // build the HomeActivity.
        return start(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void goToLibraryAfterAFreeItemLeavesOnlyTheLibraryInTheFrame() throws Exception {
        logIn("user1");
        // A bare activity given the app theme hosts the add task and its dialogs.
        Activity store = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        store.setTheme(R.style.AppTheme);
        // The task reads the item's id and label from static fields, so these are set before it
        // runs.
        AddProductToLibrary.itemId = "chemistry-intro";
        AddProductToLibrary.itemLabel = "addCourse";
        new AddProductToLibrary(store, false).execute();
        HomeActivity activity = goToLibraryAfterAdding(store);
        List<Fragment> shownInFrame = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.frame_container && fragment.isVisible()) {
                shownInFrame.add(fragment);
            }
        }
        // Exactly one visible fragment: the library replaces what the frame held rather than
        // sitting over it.
        assertEquals(1, shownInFrame.size());
        assertTrue(shownInFrame.get(0) instanceof LibraryFragment);
    }

    @Test
    public void goToLibraryAfterAFreeEbookOpensMyEbooksOnAllEbooks() throws Exception {
        logIn("user1");
        // The e-book's store page, as the store's e-book list opens it.
        Activity store = Robolectric.buildActivity(StoreBookDetailActivity.class, new Intent().putExtra("BOOK_WEB_URL", "study-guide")).setup().get();
        android.widget.Button add = store.findViewById(R.id.product_buy_button);
        // The buy button reads ADD once the free e-book's store page has loaded.
        await(() -> add.getText().toString().equals("ADD"));
        add.performClick();
        HomeActivity activity = goToLibraryAfterAdding(store);
        TabLayout sections = activity.findViewById(R.id.library_sections);
        // Adding an e-book lands on the My eBooks section, at its All eBooks page.
        assertEquals("My eBooks", sections.getTabAt(sections.getSelectedTabPosition()).getText().toString());
        ViewPager pager = activity.findViewById(R.id.library_pager);
        assertEquals("All eBooks", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void afterALoginTheOrgsMessagePageOpens() throws Exception {
        // showMsgAfterLogin together with msgAfterLogin makes a login open that page.
        org.put("showMsgAfterLogin", true).put("msgAfterLogin", "https://courses.example/welcome");
        logIn("user1");
        HomeActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra("IS_FROM_LOGIN_REGISTER", true));
        // Nothing has started during start's 300 ms idle, so the page is opened after a delay.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Another 1500 ms of looper time, so the page opens between 300 and 1800 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginLogoutWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://courses.example/welcome", page.getStringExtra("URL"));
        // The web page is told it follows a login.
        assertTrue(page.getBooleanExtra("is_login", false));
    }

    @Test
    public void aChatNotificationOpensTheChatAndOffersAMembership() throws Exception {
        // membershipEnabled makes the chat route also offer a membership.
        org.put("membershipEnabled", true);
        logIn("user1");
        // A chat notification routes to COMMUNITY_CHAT with the chat's id.
        HomeActivity activity = start(goTo("COMMUNITY_CHAT").putExtra(BundleKeys.isFromNotificiation, true).putExtra("chatId", "chat1"));

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("chat1", chat.getStringExtra("chatId"));
        MembershipSheets offer = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MembershipSheets) offer = (MembershipSheets) fragment;
        }
        assertNotNull(offer);
        // The offer sheet records that it came from a notification.
        assertEquals("notification", offer.requireArguments().getString(MembershipSheets.ARG_SOURCE));
    }
}
