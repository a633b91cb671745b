package com.galridex.reader.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.galridex.reader.onboarding.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import browser.LinkOpener;

/** Helpers the screens share. */
public class AppUtils {

    // ==== home (issue 3: HomeActivity and TermsUpdatedDialog) ====

    /** The status code a request is given before the server has answered (never 200). */
    public static final int defaultMessage = 0;

    /** Dialling codes that a stored phone number may start with, longest first. */
    private static final String[] DIAL_CODES = {"+971", "+91", "+82", "+65", "+61", "+44", "+1"};

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** The dialling code a phone number starts with ("+91" for "+919000000001"), else "". */
    public static String getCountryCode(Context context, String phone) {
        if (phone != null) {
            for (String code : DIAL_CODES) {
                if (phone.startsWith(code)) {
                    return code;
                }
            }
        }
        return "";
    }

    /** Every profile field the org marks required has a value in the user's record. */
    public static boolean areCustomFieldsFilled(Context context) {
        SessionUtility session = SessionUtility.getInstance(context);
        try {
            JSONArray fields = session.getOrgResponseJson().optJSONArray("userProfileFields");
            if (fields == null) {
                return true;
            }
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (field.optBoolean("required") && session.getUserInfoByString(field.optString("key")).isEmpty()) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean isUserLoggedIn(Context context) {
        return SessionUtility.getInstance(context).isLoggedIn();
    }

    /** Forgets the user and goes back to the login screen, as the only screen. */
    public static void logout(Activity activity) {
        SessionUtility.getInstance(activity).clearUser();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("is_logout", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** Records a social sign-up once per install. */
    public static void trackSocialSignUp(Context context) {
        Log.d("AppUtils", "social_sign_up");
        SessionUtility.getInstance(context).setSignUpEventLogged(true);
    }

    /** A custom tab, when a browser that supports them is installed; else null. */
    public static CustomTabsIntent getCustomTabsIntent(Context context) {
        if (CustomTabsClient.getPackageName(context, null) == null) {
            return null;
        }
        return new CustomTabsIntent.Builder().build();
    }

    /** Opens links in a custom tab, when a browser that supports them is installed; else null. */
    public static LinkOpener getLinkOpener(Activity activity) {
        CustomTabsIntent customTabsIntent = getCustomTabsIntent(activity);
        return customTabsIntent == null ? null : new LinkOpener(customTabsIntent);
    }
    // ==== end home ====
}
