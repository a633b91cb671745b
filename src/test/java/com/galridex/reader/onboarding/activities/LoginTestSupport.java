/*
 * Static helpers shared by the login tests. server prepares fresh server data and mirrors org1's
 * settings into SessionUtility, and customTabsBrowser registers a browser in Robolectric's package
 * manager. app returns the test Application, and waitFor polls a condition while advancing the
 * main looper. server has to run before an activity is built, because it resets all stored data.
 */
package com.galridex.reader.onboarding.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared set-up of the login tests: the stand-in server, org1 with the given login settings. */
final class LoginTestSupport {

    /**
     * There are no instances; only the static helpers are used.
     */
    private LoginTestSupport() {
    }

    static StubServer server(String loginSettings) throws Exception {
        StubServer server = StubServer.start();
        // reset runs after start, so each test begins from the server's initial data whatever an
        // earlier test stored.
        server.reset();
        // The settings are put on the server's org1 before its JSON is copied into the session, so
        // the copy includes them; a malformed settings string fails here with JSONException.
        server.store().organization("org1").put("loginSettings", new JSONObject(loginSettings));
        SessionUtility session = SessionUtility.getInstance(app());
        session.setOrgId("org1");
        session.setOrgResponseJson(server.store().organization("org1").toString());
        session.setLoginSettings(loginSettings);
        return server;
    }

    /** Installs a browser that offers custom tabs, so the Google and Kakao pages open in one. */
    static void customTabsBrowser() {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        // The component names only need to be unique: what matters is an activity with an http
        // VIEW filter and a service that answers the custom-tabs action.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    static ApplicationLevel app() {
        return (ApplicationLevel) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and lets time pass) until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Each round advances the looper's clock and also
        // sleeps in real time, so that work on other threads can finish.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Running out of rounds fails the test with an AssertionError instead of returning
        // quietly.
        throw new AssertionError("timed out");
    }
}
