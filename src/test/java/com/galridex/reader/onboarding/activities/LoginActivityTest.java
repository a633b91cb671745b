/*
 * Robolectric tests that drive the login screen through its view binding, then check which
 * activity it starts next and what the shared server store holds afterwards. Each test first calls
 * open with a JSON login-settings string. open resets the server through LoginTestSupport, builds
 * and sets up LoginActivity, and pulls the private binding field out by reflection, so no view can
 * be used before it runs. Tests that depend on a server round trip poll with awaitStarted. The
 * email test reads the started intent at once, and the cancelled-Facebook test reads it after
 * idling the main looper.
 */
package com.galridex.reader.onboarding.activities;

import static com.galridex.reader.onboarding.activities.LoginTestSupport.app;
import static com.galridex.reader.onboarding.activities.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import databinding.ActivityLoginBinding;
import stubserver.StubServer;

/** The login screen: its routes to the email/phone screen, phone-login V2, and Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Both fields are assigned only by open, so they are null until a test has called it.
     */
    private LoginActivity activity;
    private ActivityLoginBinding binding;

    /**
     * The server and session settings are written before the activity is created and set up, so
     * they are already in place when its lifecycle callbacks run.
     */
    private void open(String loginSettings) throws Exception {
        LoginTestSupport.server(loginSettings);
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity keeps its binding in a private field named binding, so it is read by
        // reflection; if that field is renamed, every test here fails with NoSuchFieldException.
        java.lang.reflect.Field field = LoginActivity.class.getDeclaredField("binding");
        field.setAccessible(true);
        binding = (ActivityLoginBinding) field.get(activity);
    }

    private Intent awaitStarted() throws InterruptedException {
        // A one-element array lets the lambda keep the intent it polled, since a lambda cannot
        // assign a local variable; getNextStartedActivity removes the intent it returns, so the
        // polled intent must be kept rather than read a second time.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void emailButtonOpensEmailLogin() throws Exception {
        open("{}");
        binding.btnEmailLogin.performClick();

        // The email route is read straight after the click, with no polling.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailPhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("IS_EMAIL_LOGIN", false));
    }

    @Test
    public void phoneLoginV2SendsTheCodeAndOpensItsEntry() throws Exception {
        // With defaultCountry IN, the ten-digit input is expected to come back with a +91 prefix,
        // e.g. 9000000001 becomes +919000000001, while the server's OTP record is looked up by the
        // bare number.
        open("{\"phoneLoginV2\": true, \"defaultCountry\": \"IN\"}");
        binding.editEmailOrPhone.setText("9000000001");
        binding.btnLoginPhoneNumberNext.performClick();

        Intent next = awaitStarted();
        assertEquals(EmailPhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+919000000001", next.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"));
        assertEquals("login", next.getStringExtra("FLOW_TYPE"));
        assertNotNull(StubServer.get().store().otp("9000000001"));
    }

    @Test
    public void phoneLoginV2TakesANumberThatStartsWith91() throws Exception {
        // This number itself begins with 91; the assertion checks that +91 is still prefixed once,
        // giving +919123456780, so the leading digits are not taken as the country code.
        open("{\"phoneLoginV2\": true, \"defaultCountry\": \"IN\"}");
        binding.editEmailOrPhone.setText("9123456780");
        binding.btnLoginPhoneNumberNext.performClick();

        Intent next = awaitStarted();
        assertEquals(EmailPhoneLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+919123456780", next.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"));
        assertNotNull(StubServer.get().store().otp("9123456780"));
    }

    @Test
    public void newFacebookUserIsSignedUpAndGoesHome() throws Exception {
        // Here loginWithFb is the string "true", not a JSON boolean.
        open("{\"loginWithFb\": \"true\"}");
        binding.btnFacebookLogin.performClick();
        // The started Facebook intent is captured only so it can be answered; receiveResult hands
        // back an OK result carrying a token and the user id 4242.
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-token").putExtra("user_id", "4242"));

        Intent home = awaitStarted();
        assertEquals("com.galridex.reader.home.activities.HomeActivity", home.getComponent().getClassName());
        // The user is looked up by the id the app stored, so this also checks that the new session
        // belongs to the account whose fbId is 4242.
        JSONObject user = StubServer.get().store().user(app().getUserId_2());
        assertEquals("4242", user.getString("fbId"));
    }

    @Test
    public void cancelledFacebookLoginStaysOnLogin() throws Exception {
        open("{\"loginWithFb\": \"true\"}");
        // The count is taken after open and before the click, so any session created by the
        // cancelled result would show up as a difference.
        int sessions = StubServer.get().store().sessionCount();
        binding.btnFacebookLogin.performClick();
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_CANCELED, null);

        // Idling the main looper runs any work posted by the result before the checks; without it,
        // a start posted later would be missed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(sessions, StubServer.get().store().sessionCount());
    }
}
