/*
 * Runs EmailPhoneLoginActivity under Robolectric against StubServer in each of its modes, chosen
 * by intent extras: email and password, phone code, email code with or without a name, password
 * reset and email verification. open builds the activity from an intent and reads its private view
 * binding by reflection, so tests can type into fields and click as a user would. submit first
 * waits for the button to be enabled. Answers come back asynchronously, so each test uses waitFor
 * on the next started screen, a toast, a dialog or a record in the server's store.
 * LoginTestSupport resets the server and gives access to the application.
 */
package com.galridex.reader.onboarding.activities;

import static com.galridex.reader.onboarding.activities.LoginTestSupport.app;
import static com.galridex.reader.onboarding.activities.LoginTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import databinding.ActivityEmailPhoneLoginBinding;
import stubserver.LibraryApi;
import stubserver.StubServer;

/** The email/phone screen against the stand-in server: password, phone code, email code, reset, verify. */
@RunWith(RobolectricTestRunner.class)
public class EmailPhoneLoginActivityTest {

    /**
     * Compared by name against the component of the intents the screen starts.
     */
    private static final String HOME = "com.galridex.reader.home.activities.HomeActivity";

    private EmailPhoneLoginActivity activity;
    private ActivityEmailPhoneLoginBinding binding;

    /**
     * The binding field is private, so it is read by reflection, and only after setup, since
     * onCreate fills it.
     */
    private void open(Intent intent) throws Exception {
        intent.setClass(app(), EmailPhoneLoginActivity.class);
        ActivityController<EmailPhoneLoginActivity> controller = Robolectric.buildActivity(EmailPhoneLoginActivity.class, intent).setup();
        activity = controller.get();
        java.lang.reflect.Field field = EmailPhoneLoginActivity.class.getDeclaredField("binding");
        field.setAccessible(true);
        binding = (ActivityEmailPhoneLoginBinding) field.get(activity);
    }

    /**
     * Resets the server with an empty configuration and opens the email-and-password mode.
     */
    private Intent emailLogin() throws Exception {
        LoginTestSupport.server("{}");
        open(new Intent().putExtra("IS_EMAIL_LOGIN", true));
        return null;
    }

    /**
     * Clicks only once the button is enabled, so the click reaches a screen that is ready to
     * submit.
     */
    private void submit() throws InterruptedException {
        waitFor(() -> binding.btnSubmit.isEnabled());
        binding.btnSubmit.performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each started screen is seen once;
     * null means none was started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emailAndPasswordLogInAndOpenHome() throws Exception {
        emailLogin();
        binding.edtEmail.setText("asha@courses.example");
        binding.edtPassword.setText("secret1");
        submit();

        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = nextStarted()) != null);
        assertEquals(HOME, home[0].getComponent().getClassName());
        // Password login sends home to the STORE tab.
        assertEquals("STORE", home[0].getStringExtra("GO_TO_TAB"));
        // The login set the user id and session; the session must be live in the server's store.
        assertEquals("user1", app().getUserId_2());
        assertTrue(StubServer.get().store().hasSession(app().getSessionId()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        emailLogin();
        binding.edtEmail.setText("asha@courses.example");
        binding.edtPassword.setText("wrong");
        submit();

        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        emailLogin();
        binding.edtEmail.setText("asha@courses.example");
        // The session count is taken before submitting: an unchanged count shows no login created
        // a session.
        int sessions = StubServer.get().store().sessionCount();
        submit();

        // getError returns a CharSequence, so valueOf turns it into a String for comparison.
        assertEquals("Please enter your password", String.valueOf(binding.tilPassword.getError()));
        assertEquals(sessions, StubServer.get().store().sessionCount());
    }

    /** Classic phone login: the number is sent and the code entry shows (a user types the code at once). */
    private void phoneCodeSent() throws Exception {
        LoginTestSupport.server("{}");
        open(new Intent().putExtra("IS_LOGIN_PHONE", true));
        binding.edtPhoneNumber.setText("9000000002");
        submit();
        // The code entry showing means the request to send a code was accepted.
        waitFor(() -> binding.otpView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void phoneCodeFromTheServerLogsIn() throws Exception {
        phoneCodeSent();
        // The store keeps the code it sent for the number, so the test types the real code.
        JSONObject code = StubServer.get().store().otp("9000000002");
        binding.otpView.setText(code.getString("code"));

        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = nextStarted()) != null);
        assertEquals(HOME, home[0].getComponent().getClassName());
        assertEquals("user2", app().getUserId_2());
        // The code is removed from the store once used.
        assertNull(StubServer.get().store().otp("9000000002"));
    }

    @Test
    public void wrongPhoneCodeShowsTheServersRefusal() throws Exception {
        phoneCodeSent();
        JSONObject code = StubServer.get().store().otp("9000000002");
        // Picks a four-digit code that differs from the sent one: 2222 if the sent code is 1111,
        // otherwise 1111.
        binding.otpView.setText(code.getString("code").equals("1111") ? "2222" : "1111");

        // Four digits pass the screen's own check, so the refusal is the server's.
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted());
        // JSONObject equality is identity, so the store must still hold the very same code record
        // after a wrong try.
        assertEquals(code, StubServer.get().store().otp("9000000002"));
    }

    @Test
    public void resendCodeSendsANewCodeToTheSamePhone() throws Exception {
        phoneCodeSent();
        JSONObject first = StubServer.get().store().otp("9000000002");
        // Advances the main looper's clock 31 seconds, past the resend wait, so the link reads
        // "Resend code".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        assertEquals("Resend code", binding.textViewForgotPass.getText().toString());
        binding.textViewForgotPass.performClick();

        // Compared by reference: a new record for the phone means a new code was sent, even if its
        // digits match the first.
        waitFor(() -> StubServer.get().store().otp("9000000002") != first);
        // After a resend the link goes back to its countdown text.
        waitFor(() -> binding.textViewForgotPass.getText().toString().startsWith("Resend code in"));
        assertNull(binding.tilEmail.getError());
    }

    /** Submits the email, types the code the server sent it and opens the live-session page the login leads to. */
    private LiveSessionsLandingPageActivity liveSessionPageAfterCode(String email) throws Exception {
        submit();
        waitFor(() -> binding.otpView.getVisibility() == View.VISIBLE);
        // Typing the whole code submits it; no click follows.
        binding.otpView.setText(StubServer.get().store().otp(email).getString("code"));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(LiveSessionsLandingPageActivity.class.getName(), next[0].getComponent().getClassName());
        // The page is built from the captured intent so callers can check its state.
        return Robolectric.buildActivity(LiveSessionsLandingPageActivity.class, next[0]).setup().get();
    }

    @Test
    public void emailCodeSignUpAtAFreeLiveSessionRegistersForIt() throws Exception {
        LoginTestSupport.server("{}");
        open(new Intent().putExtra("is_login_with_email_otp", true).putExtra("is_from_login_page", true)
                .putExtra("trigger_registration", true).putExtra("sourceId", "live4"));
        binding.edtEmail.setText("chen@courses.example");
        submit();
        // In sign-up mode the name is required; no code was requested, so the store holds none for
        // the email.
        assertEquals("Please enter your name", String.valueOf(binding.nameLayout.getError()));
        assertNull(StubServer.get().store().otp("chen@courses.example"));

        binding.nameEditText.setText("Chen Wu");
        // From the login page with no payment, the code routes a new account to the live-session page.
        LiveSessionsLandingPageActivity page = liveSessionPageAfterCode("chen@courses.example");
        // The code created the account with the name entered, and the app now runs as that new
        // user.
        JSONObject user = StubServer.get().store().userByEmail("chen@courses.example");
        assertEquals("Chen Wu", user.getString("name"));
        assertEquals(user.getString("userId"), app().getUserId_2());
        // The session's course is free: registering enrolled the new user, who may join.
        waitFor(() -> page.joinButton.getVisibility() == View.VISIBLE);
        assertEquals("Chemistry Intro: atoms live", page.title.getText().toString());
        // Registering added the course to the new user's owned items.
        assertTrue(LibraryApi.ownedIds(user.getString("userId")).contains("chemistry-intro"));
    }

    @Test
    public void emailCodeScreenShowsAHyphenatedEmailWhole() throws Exception {
        LoginTestSupport.server("{}");
        open(new Intent().putExtra("is_login_with_email_otp", true).putExtra("is_from_login_page", true));
        binding.edtEmail.setText("mary-jane@courses.example");
        binding.nameEditText.setText("Mary Jane");
        submit();
        waitFor(() -> binding.otpView.getVisibility() == View.VISIBLE);
        // The description is also the failure message, so a failure shows the rendered text; the
        // address must appear whole after the line break, hyphen included.
        assertTrue(binding.tvDescription.getText().toString(), binding.tvDescription.getText().toString().endsWith("\nmary-jane@courses.example"));
    }

    @Test
    public void emailCodeLoginFromLoginModeAtAFreeLiveSessionRegistersForIt() throws Exception {
        LoginTestSupport.server("{}");
        // Login mode hides the name field, so the existing user is not asked for a name.
        open(new Intent().putExtra("is_login_with_email_otp", true).putExtra("is_from_login_page", true)
                .putExtra("SHOW_NAME_FIELD", false).putExtra("trigger_registration", true).putExtra("sourceId", "live4"));
        binding.edtEmail.setText("ben@courses.example");
        LiveSessionsLandingPageActivity page = liveSessionPageAfterCode("ben@courses.example");
        // An existing account's code logs in as that user instead of making a new one.
        assertEquals("user2", app().getUserId_2());
        waitFor(() -> page.joinButton.getVisibility() == View.VISIBLE);
        assertTrue(LibraryApi.ownedIds("user2").contains("chemistry-intro"));
    }

    @Test
    public void emailCodeLoginWithNoLiveSessionEndsAtHomeOnTheTabItBeganAt() throws Exception {
        LoginTestSupport.server("{}");
        open(new Intent().putExtra("is_login_with_email_otp", true).putExtra("is_from_login_page", true)
                .putExtra("SHOW_NAME_FIELD", false).putExtra("GO_TO_TAB", "ORDER_DETAILS").putExtra("ORDER_ID", "o7"));
        binding.edtEmail.setText("asha@courses.example");
        LiveSessionsLandingPageActivity page = liveSessionPageAfterCode("asha@courses.example");
        // With no live session given, the page passes straight on to home and finishes.
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals(HOME, home.getComponent().getClassName());
        // Home opens the order's page with the login's extras (HomeActivityTest's ORDER_DETAILS route).
        assertEquals("ORDER_DETAILS", home.getStringExtra("GO_TO_TAB"));
        assertEquals("o7", home.getStringExtra("ORDER_ID"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void forgotPasswordAsksTheServerForAResetLink() throws Exception {
        emailLogin();
        binding.edtEmail.setText("ben@courses.example");
        binding.textViewForgotPass.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Keeps the latest dialog; the wait ends when a dialog's message starts with the reset
        // text.
        Dialog[] shown = new Dialog[1];
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest == null ? null : latest.findViewById(android.R.id.message);
            shown[0] = latest;
            return message != null && message.getText().toString().startsWith("A link to reset");
        });
        // The server records the reset request on the user.
        assertTrue(StubServer.get().store().userByEmail("ben@courses.example").optBoolean("passwordResetRequested"));
    }

    @Test
    public void emailVerificationPromptVerifiesTheEmail() throws Exception {
        // Turns on email verification for the organization, both on the server and in the
        // organization response the app stores.
        StubServer server = LoginTestSupport.server("{}");
        server.store().organization("org1").put("userEmailVerify", true);
        SessionUtility session = SessionUtility.getInstance(app());
        session.setOrgResponseJson(server.store().organization("org1").toString());
        app().setUserId("user2");
        app().setSessionId(server.store().createSession("user2"));
        session.setUserEmail("ben@courses.example");
        session.setUserJson(new JSONObject().put("emailVerified", false).toString());

        // The prompt is raised from a CreateNewAccountActivity and shows itself by starting this
        // screen with IS_VERIFY_EMAIL set.
        CreateNewAccountActivity screen = Robolectric.buildActivity(CreateNewAccountActivity.class).setup().get();
        Utility.showEmailVerificationPopUp(screen);
        Intent prompt = shadowOf(screen).getNextStartedActivity();
        assertTrue(prompt.getBooleanExtra("IS_VERIFY_EMAIL", false));
        open(prompt);
        binding.edtEmail.setText("ben@courses.example");
        submit();

        waitFor(() -> binding.otpView.getVisibility() == View.VISIBLE && binding.btnSubmit.isEnabled());
        // The code entry is set to five boxes before the server's code is typed.
        binding.otpView.setItemCount(5);
        binding.otpView.setText(server.store().otp("ben@courses.example").getString("code"));

        // Verification finishes the screen; the server's user must then be marked verified.
        waitFor(() -> activity.isFinishing());
        assertTrue(server.store().user("user2").getBoolean("emailVerified"));
    }

}
