/*
 * Robolectric tests that follow a login across several screens. Each step builds the next activity
 * from the intent the previous one started and drives it through its private binding or its public
 * views; the test then checks the landing activity and the user id the app holds. openLogin resets
 * the server with the given login settings and keeps the ActivityController, so later steps can
 * hand redirect intents to the same LoginActivity through newIntent; that is how the Google and
 * Kakao returns are driven. started polls for the next intent, tap clicks a Compose node found by
 * its text, and the SSO test posts the web form itself through ApiClient.
 */
package com.galridex.reader.onboarding.activities;

import static com.galridex.reader.onboarding.activities.LoginTestSupport.app;
import static com.galridex.reader.onboarding.activities.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;

import com.galridex.reader.activity.DyteMeetingActivity;
import com.galridex.reader.activity.OrderDetailsActivity;
import com.galridex.reader.activity.SSOActivity;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity;
import com.galridex.reader.home.livesessions.LiveSessionsPostPaymentActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import databinding.ActivityEmailPhoneLoginBinding;
import databinding.ActivityLoginBinding;
import kotlin.jvm.functions.Function0;
import stubserver.StubServer;

/** Where a login leads: several accounts on a phone, Google and Kakao redirects, sign-up, billing. */
@RunWith(RobolectricTestRunner.class)
public class LoginRoutesTest {

    /**
     * This is kept from openLogin so that a test can call newIntent on the live login activity;
     * the later screens are built and not kept.
     */
    private ActivityController<LoginActivity> login;

    private LoginActivity openLogin(String settings, Intent intent) throws Exception {
        LoginTestSupport.server(settings);
        // setClass points whatever intent the test passed at LoginActivity and keeps its extras,
        // so each test chooses the extras it starts with.
        login = Robolectric.buildActivity(LoginActivity.class, intent.setClass(app(), LoginActivity.class)).setup();
        return login.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> T binding(Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("binding");
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    /**
     * This works like awaitStarted but takes the activity as an argument, so it serves each screen
     * in a chain; the intent is consumed once returned.
     */
    private static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Intent redirect(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("appscheme://auth.example?" + query));
    }

    /** Taps the Compose node that shows the text. */
    private static void tap(ComposeView view, String text) {
        // The ComposeView's first child is its Compose root, which exposes the semantics owner;
        // the search runs over the unmerged tree, and the assertion message names the label that
        // could not be found.
        SemanticsNode node = find(((ViewRootForTest) view.getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
        assertNotNull(text, node);
        ((Function0<?>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
    }

    /**
     * Depth-first pre-order search that returns the first node in tree order that has both a text
     * and an onClick action and whose text contains the argument as a substring, or null if no
     * node does.
     */
    private static SemanticsNode find(SemanticsNode node, String text) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsProperties.INSTANCE.getText()) && config.contains(SemanticsActions.INSTANCE.getOnClick())
                && config.get(SemanticsProperties.INSTANCE.getText()).toString().contains(text)) {
            return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aPhoneOfSeveralAccountsLogsInToTheOneChosen() throws Exception {
        LoginActivity screen = openLogin("{\"phoneLoginV2\": true, \"defaultCountry\": \"IN\"}", new Intent());
        ActivityLoginBinding loginViews = binding(screen);
        loginViews.editEmailOrPhone.setText("9000000001");
        loginViews.btnLoginPhoneNumberNext.performClick();

        // The intent started by the login screen becomes the code screen's launch intent and
        // carries what the login screen put on it.
        EmailPhoneLoginActivity codes = Robolectric.buildActivity(EmailPhoneLoginActivity.class, started(screen)).setup().get();
        ActivityEmailPhoneLoginBinding views = binding(codes);
        // The OTP box is polled until visible before typing, and the code is read from the
        // server's record for that number rather than typed as a constant.
        waitFor(() -> views.otpView.getVisibility() == View.VISIBLE);
        views.otpView.setText(StubServer.get().store().otp("9000000001").getString("code"));
        waitFor(() -> views.composeView.getVisibility() == View.VISIBLE);
        tap(views.composeView, "ravi@courses.example");

        assertEquals(HomeActivity.class.getName(), started(codes).getComponent().getClassName());
        assertEquals("user3", app().getUserId_2());
    }

    @Test
    public void liveSessionGoogleSignInReturnsThroughTheRedirect() throws Exception {
        LoginTestSupport.customTabsBrowser();
        LoginActivity screen = openLogin("{}", new Intent().putExtra("GO_TO_TAB", "LIVE_SESSIONS")
                .putExtra("source", "livesession").putExtra("EMAIL_ID", "buyer@courses.example").putExtra("sourceId", "live1"));
        // Linking g-asha to user1 after open makes the later id_token resolve to that existing
        // account rather than to a new one.
        StubServer.get().store().user("user1").put("googleId", "g-asha");
        // The Google page is started as soon as the screen opens with these live-session extras,
        // without any tap, and its URL carries the app's redirect address.
        assertEquals("https://courses.example/t/public/google/authenticate?redirectUri=appscheme://auth.example",
                shadowOf(screen).getNextStartedActivity().getDataString());

        int sessions = StubServer.get().store().sessionCount();
        // An access_denied return must leave the session count unchanged; only the second redirect
        // carries a token.
        login.newIntent(redirect("error=access_denied"));
        assertEquals(sessions, StubServer.get().store().sessionCount());
        login.newIntent(redirect("id_token=g-asha&code=c1"));

        // Logged in as another account than the one that paid: the post-payment page, which leads to the session.
        Intent next = started(screen);
        assertEquals(LiveSessionsPostPaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user1", app().getUserId_2());
        LiveSessionsPostPaymentActivity page = Robolectric.buildActivity(LiveSessionsPostPaymentActivity.class, next).setup().get();
        // The sheet is already showing right after setup, before the join button appears.
        assertTrue(page.getSheet().isShowing());
        // The join button only becomes visible after some delay, so it is polled; the title is
        // checked after that.
        waitFor(() -> page.joinButton.getVisibility() == View.VISIBLE);
        assertEquals("Data Basics: live Q&A", page.title.getText().toString());
        page.joinButton.performClick();
        assertEquals(DyteMeetingActivity.class.getName(), started(page).getComponent().getClassName());
    }

    @Test
    public void thePayersLiveSessionLoginShowsThePaidOrdersSheet() throws Exception {
        LoginTestSupport.customTabsBrowser();
        // Unlike the previous test, EMAIL_ID here is the address of the account that logs in, and
        // an ORDER_ID is passed along.
        LoginActivity screen = openLogin("{}", new Intent().putExtra("GO_TO_TAB", "LIVE_SESSIONS").putExtra("source", "livesession")
                .putExtra("EMAIL_ID", "asha@courses.example").putExtra("sourceId", "live1").putExtra("ORDER_ID", "A-1042"));
        StubServer.get().store().user("user1").put("googleId", "g-asha");
        // Drops the Google-page intent so that started later returns the intent produced by the
        // redirect, not this one.
        shadowOf(screen).getNextStartedActivity();
        login.newIntent(redirect("id_token=g-asha&code=c1"));

        Intent next = started(screen);
        // Because the logged-in account matches EMAIL_ID, the landing page opens rather than the
        // post-payment page of the previous test.
        assertEquals(LiveSessionsLandingPageActivity.class.getName(), next.getComponent().getClassName());
        LiveSessionsLandingPageActivity page = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, next).setup().get();
        // The sheet's content sits inside Material's design_bottom_sheet container, and the
        // message is that content's first child.
        ViewGroup sheet = page.getSheet().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        assertEquals("Your payment for this session is complete (order A-1042).", ((TextView) sheet.getChildAt(0)).getText().toString());
        waitFor(() -> "Data Basics: live Q&A".equals(page.title.getText().toString()));
        // A login with no order leaves the order out.
        next.removeExtra("ORDER_ID");
        // A second page is built from the edited intent; the first page keeps the intent it was
        // built with.
        LiveSessionsLandingPageActivity noOrder = Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, next).setup().get();
        sheet = noOrder.getSheet().findViewById(com.google.android.material.R.id.design_bottom_sheet);
        assertEquals("Your payment for this session is complete.", ((TextView) sheet.getChildAt(0)).getText().toString());
    }

    @Test
    public void newGoogleUserGetsAnAccount() throws Exception {
        LoginTestSupport.customTabsBrowser();
        LoginActivity screen = openLogin("{}", new Intent());
        ((ActivityLoginBinding) binding(screen)).btnGoogleLogin.performClick();
        // This only checks that a URL was opened; reading the intent also consumes it, so started
        // later sees the home intent.
        assertNotNull(shadowOf(screen).getNextStartedActivity().getData());
        // g-new is linked to no account, so the redirect creates one, and its googleId is then
        // checked through the user id the app stored.
        login.newIntent(redirect("id_token=g-new&code=c2"));

        assertEquals(HomeActivity.class.getName(), started(screen).getComponent().getClassName());
        assertEquals("g-new", StubServer.get().store().user(app().getUserId_2()).getString("googleId"));
    }

    @Test
    public void signUpFromTheLoginPageMakesTheAccount() throws Exception {
        LoginActivity screen = openLogin("{}", new Intent());
        ((ActivityLoginBinding) binding(screen)).layoutLoginSignupSwitch.performClick();
        LoginActivity signUp = Robolectric.buildActivity(LoginActivity.class, started(screen)).setup().get();
        ((ActivityLoginBinding) binding(signUp)).btnEmailLogin.performClick();

        CreateNewAccountActivity form = Robolectric.buildActivity(CreateNewAccountActivity.class, started(signUp)).setup().get();
        form.nameInput.setText("Dana Roy");
        form.emailInput.setText("dana@courses.example");
        form.passwordInput.setText("secret9");
        form.submitButton.performClick();

        assertEquals(HomeActivity.class.getName(), started(form).getComponent().getClassName());
        JSONObject user = StubServer.get().store().userByEmail("dana@courses.example");
        assertEquals("Dana Roy", user.getString("name"));
        assertEquals("secret9", user.getString("password"));
        // The id the server gave the new user must match the id the app keeps, which shows the
        // session was opened for that account.
        assertEquals(user.getString("userId"), app().getUserId_2());
    }

    @Test
    public void ssoPageLogsInThroughItsRedirect() throws Exception {
        String page = "https://courses.example/readerapi/sso/login";
        // With ssoEnabled, the login screen starts SSOActivity without a tap, and the WebView is
        // expected to load ssoLoginUrl.
        LoginActivity screen = openLogin("{\"ssoEnabled\": true, \"ssoLoginUrl\": \"" + page + "\"}", new Intent());
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class, started(screen)).setup().get();
        assertEquals(page, shadowOf(sso.webView).getLastLoadedUrl());

        // The page's form, as the WebView would post it; its answer goes on to the app's address.
        HashMap<String, String> form = new HashMap<>();
        form.put("email", "asha@courses.example");
        form.put("password", "secret1");
        // The test posts the form itself because Robolectric's WebView does not run the page; the
        // server's answer carries the next address after url=.
        String answer = ApiClient.doPostRequest("sso/login", form).getResponse();
        // Captures everything after url= up to the next double quote, and &amp; is turned back
        // into & because the address was read out of HTML.
        Matcher redirect = Pattern.compile("url=([^\"]+)").matcher(answer);
        assertTrue(answer, redirect.find());
        // The address is handed to the WebViewClient's loading hook, which must return true,
        // meaning the app handled it instead of loading it.
        assertTrue(shadowOf(sso.webView).getWebViewClient().shouldOverrideUrlLoading(sso.webView, redirect.group(1).replace("&amp;", "&")));

        assertEquals(HomeActivity.class.getName(), started(sso).getComponent().getClassName());
        assertEquals("user1", app().getUserId_2());
        assertEquals("asha@courses.example", SessionUtility.getInstance(app()).getUserEmail());
    }

    @Test
    public void newKakaoUserIsSentToTheRequiredProfileFields() throws Exception {
        LoginTestSupport.customTabsBrowser();
        LoginActivity screen = openLogin("{}", new Intent());
        // A required city field is added to org1 and the updated org JSON is also stored in the
        // session, so the app sees the requirement from that cached copy.
        JSONObject org = StubServer.get().store().organization("org1")
                .put("userProfileFields", new JSONArray().put(new JSONObject().put("name", "city").put("required", true)));
        SessionUtility.getInstance(app()).setOrgResponseJson(org.toString());
        ((ActivityLoginBinding) binding(screen)).btnKakaoLogin.performClick();
        assertEquals("https://courses.example/public/kakao/authenticate?redirectUrl=appscheme://auth.example",
                shadowOf(screen).getNextStartedActivity().getDataString());

        // k-77 is linked to no account, and because the org requires city, the redirect leads to
        // the profile fields instead of home.
        login.newIntent(redirect("code=k-77"));
        Intent next = started(screen);
        assertEquals(CustomFieldsActivity.class.getName(), next.getComponent().getClassName());

        // The fields are filled, the Kakao account is made and the fields saved on it.
        CustomFieldsActivity fields = Robolectric.buildActivity(CustomFieldsActivity.class, next).setup().get();
        ((EditText) ((ViewGroup) fields.saveButton.getParent()).getChildAt(0)).setText("Pune");
        // With only one field configured, its input is the first child of the save button's
        // parent; the city typed there is expected on the new user record.
        fields.saveButton.performClick();
        assertEquals(HomeActivity.class.getName(), started(fields).getComponent().getClassName());
        JSONObject user = StubServer.get().store().user(app().getUserId_2());
        assertEquals("k-77", user.getString("kakaoId"));
        assertEquals("Pune", user.getString("city"));
    }

    @Test
    public void anEmailWithNoAccountOpensAccountCreation() throws Exception {
        LoginActivity screen = openLogin("{\"phoneLoginV2\": true, \"defaultCountry\": \"IN\"}", new Intent());
        ActivityLoginBinding views = binding(screen);
        views.editEmailOrPhone.setText("dana@courses.example");
        // With phoneLoginV2, the same field accepts an email; an address with no account goes to
        // account creation, with the email passed on and FLOW_TYPE signup instead of login.
        views.btnLoginPhoneNumberNext.performClick();

        Intent next = started(screen);
        assertEquals(CreateNewAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dana@courses.example", next.getStringExtra("EMAIL_ID"));
        assertEquals("signup", next.getStringExtra("FLOW_TYPE"));
    }

    @Test
    public void checkoutLoginGoesOnToBilling() throws Exception {
        // The cart's checkout sends a logged-out user here with IS_CART_READY "true".
        LoginActivity screen = openLogin("{}", new Intent().putExtra("IS_CART_READY", "true"));
        ((ActivityLoginBinding) binding(screen)).btnEmailLogin.performClick();
        EmailPhoneLoginActivity email = Robolectric.buildActivity(EmailPhoneLoginActivity.class, started(screen)).setup().get();
        ActivityEmailPhoneLoginBinding views = binding(email);
        views.edtEmail.setText("asha@courses.example");
        views.edtPassword.setText("secret1");
        // The submit button is polled until it is enabled after both inputs are set, so the click
        // happens in the state a user would see.
        waitFor(views.btnSubmit::isEnabled);
        views.btnSubmit.performClick();

        // The IS_CART_READY extra carries through the email login, so it ends at
        // OrderDetailsActivity instead of home.
        assertEquals(OrderDetailsActivity.class.getName(), started(email).getComponent().getClassName());
        assertEquals("user1", app().getUserId_2());
    }
}
