/*
 * Checks the account tab and the edit-profile screen against a stub server, with the org's profile
 * fields passed in through signIn's settings. Most tests host EditProfileFragment directly, fill
 * inputs found by their field key used as a view tag, press save, and then wait for the stub
 * store's user record, a toast or a started activity. A saved phone is stored with the +91 prefix,
 * and under phoneLoginV2 a changed phone reaches the server only after the code entry screen
 * accepts the right OTP. The first test draws real bitmaps to check that an uploaded picture comes
 * back into the edit screen.
 */
package com.galridex.reader.fragments;

import static com.galridex.reader.fragments.AccountTestSupport.host;
import static com.galridex.reader.fragments.AccountTestSupport.signIn;
import static com.galridex.reader.fragments.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.home.activities.HomeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.onboarding.activities.EmailPhoneLoginActivity;
import com.galridex.reader.utility.SessionUtility;
import com.mukesh.OtpView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Two profile fields: phone, with only a display name, and city, a required text field; the
     * edit screen tags city's input with its key and names it by "City" when it is missing.
     */
    private static final String FIELDS = "{\"userProfileFields\": [{\"key\": \"phone\", \"displayName\": \"Phone\"},"
            + " {\"key\": \"city\", \"displayName\": \"City\", \"type\": \"text\", \"isRequired\": true}]}";

    /** How many clickable views the tree of view holds outside the profile's own. */
    private static int linksOutside(View view, View profile) {
        // The profile's own subtree counts for nothing, neither its root nor anything under it.
        if (view == profile) {
            return 0;
        }
        // Each clickable view counts once and its children are added on; for example, a root
        // holding one clickable button beside the profile gives 1.
        int links = view.isClickable() ? 1 : 0;
        // For a view that is not a group, the instanceof test fails before getChildCount is
        // reached and the loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            links += linksOutside(((ViewGroup) view).getChildAt(i), profile);
        }
        return links;
    }

    /**
     * Native graphics mode makes a Bitmap hold real pixels, which the red check on the loaded
     * picture at the end needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountTabShowsTheProfileAndOpensEditProfile() throws Exception {
        signIn("user1", "{}");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.binding.bottomNavigation.setSelectedItemId(R.id.account);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment account = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(account instanceof AccountFragment);
        assertEquals("Asha Rao", ((TextView) home.findViewById(R.id.my_profile_name)).getText().toString());
        assertEquals("asha@courses.example", ((TextView) home.findViewById(R.id.my_profile_email)).getText().toString());
        // The tab adds no links of its own: all it shows besides its title is the profile.
        Fragment profile = account.getChildFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(profile instanceof ProfileFragment);
        // Zero means the account view adds no clickable view outside the profile fragment's tree.
        assertEquals(0, linksOutside(account.requireView(), profile.requireView()));

        // A picture the user has uploaded, which edit profile loads from the web app's base.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // An all-red 4 by 4 picture, so the centre pixel checked later, (4/2, 4/2) = (2, 2), is
        // red.
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Uploaded through ApiClient, so edit profile has a stored picture to fetch.
        assertEquals(200, ApiClient.doPostRequestWithMultiPart("/users/user1/uploadpic", new HashMap<>(), png.toByteArray(), "me.png", "image/png").getStatusCode());

        // Tapping the profile picture replaces the profile in the content frame with edit profile.
        home.findViewById(R.id.my_profile_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.getChildFragmentManager().findFragmentById(R.id.content_frame) instanceof EditProfileFragment);
        ImageView shown = home.findViewById(R.id.zoom_out_image);
        // The picture loads asynchronously; a red centre pixel tells the uploaded picture apart
        // from any placeholder drawable shown before it.
        waitFor(() -> {
            Bitmap loaded = shown.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) shown.getDrawable()).getBitmap() : null;
            return loaded != null && loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2) == Color.RED;
        });
    }

    @Test
    public void editProfileSavesTheFields() throws Exception {
        // signIn returns the stub server, whose store is read to see what the save sent.
        StubServer server = signIn("user1", FIELDS);
        AppCompatActivity activity = host(new EditProfileFragment());
        // The phone input shows the stored number without a country prefix.
        assertEquals("9000000001", ((EditText) activity.findViewById(R.id.edit_profile_phone)).getText().toString());
        ((EditText) activity.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        activity.findViewById(R.id.save_button).performClick();

        // The city reaches the server before the toast is awaited, and both happen off the test's
        // thread.
        waitFor(() -> "Pune".equals(server.store().user("user1").optString("city")));
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        // The phone is saved with +91 added: "9000000001" becomes "+919000000001".
        assertEquals("+919000000001", server.store().user("user1").optString("phone"));
        assertEquals("Pune", SessionUtility.getInstance(ApplicationLevel.getInstance()).getUserInfoByString("city"));
    }

    @Test
    public void anOptionalPhoneLeftEmptyDoesNotBlockSaving() throws Exception {
        // The replaced text includes the Phone display name, so only the phone field gains
        // isRequired false.
        StubServer server = signIn("user1", FIELDS.replace("\"displayName\": \"Phone\"}", "\"displayName\": \"Phone\", \"isRequired\": false}"));
        // Clearing the session's phone makes the phone input start empty.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).setUserValue("phone", "");
        AppCompatActivity activity = host(new EditProfileFragment());
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_profile_phone)).getText().toString());
        ((EditText) activity.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        activity.findViewById(R.id.save_button).performClick();

        waitFor(() -> "Pune".equals(server.store().user("user1").optString("city")));
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void editProfileRefusesAMissingRequiredFieldAndABadPhone() throws Exception {
        StubServer server = signIn("user1", FIELDS);
        AppCompatActivity activity = host(new EditProfileFragment());
        // Saving with city empty stops at an alert that names the field by its display name.
        activity.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Please enter City", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.dismiss();

        ((EditText) activity.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("12");
        // With city now filled, the two-digit phone is refused with a toast.
        activity.findViewById(R.id.save_button).performClick();
        waitFor(() -> "Enter a valid phone number".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused save reached the server, so the user record still has no city.
        assertFalse(server.store().user("user1").has("city"));
    }

    @Test
    public void aChangedPhoneIsVerifiedAndSaved() throws Exception {
        // Adding phoneLoginV2 to the settings turns a phone change into a verification step.
        StubServer server = signIn("user1", FIELDS.replace("{\"userProfileFields\"", "{\"phoneLoginV2\": true, \"userProfileFields\""));
        SessionUtility session = SessionUtility.getInstance(ApplicationLevel.getInstance());
        // The user starts with a prefixed phone and a city filled in, so the required city passes
        // validation and only the phone has changed.
        session.setUserCountryCode("IN");
        session.setUserValue("phone", "+919000000001");
        session.setUserValue("city", "Pune");
        AppCompatActivity activity = host(new EditProfileFragment());
        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("9000000099");
        activity.findViewById(R.id.save_button).performClick();

        // The verify screen is started after a server call, so the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailPhoneLoginActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("IS_VERIFY_PHONE", false));
        // The new number is passed on with its +91 prefix.
        assertEquals("+919000000099", verify.getStringExtra("MOBILE_NUMBER_FROM_LOGIN_OTP_FLOW"));
        // The code the stub issued for the unprefixed number is read back from its store.
        String code = server.store().otp("9000000099").getString("code");
        // Until the code is verified, the server keeps the old number.
        assertEquals("9000000001", server.store().user("user1").optString("phone"));

        // The code entry it opens: a wrong code is refused, the right one saves the phone.
        EmailPhoneLoginActivity entry = Robolectric.buildActivity(EmailPhoneLoginActivity.class, verify).setup().get();
        OtpView otp = entry.findViewById(R.id.otpView);
        // Picks a code sure to differ from the real one: "2222" when the real code is "1111",
        // otherwise "1111".
        otp.setText(code.equals("1111") ? "2222" : "1111");
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("9000000001", server.store().user("user1").optString("phone"));
        // The real code saves the prefixed number on the server and then in the session.
        otp.setText(code);
        waitFor(() -> "+919000000099".equals(server.store().user("user1").optString("phone")));
        waitFor(() -> "+919000000099".equals(session.getUserDetail("phone")));
    }
}
