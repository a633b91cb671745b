package com.galridex.reader.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared steps of the account tab's tests: a user signed in as login leaves it, against the stub server. */
final class AccountTestSupport {

    private AccountTestSupport() {
    }

    /** Signs the user in with org1's settings (plus the given ones, also put on the server's org). */
    static StubServer signIn(String userId, String orgSettings) throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        JSONObject org = server.store().organization("org1");
        JSONObject extra = new JSONObject(orgSettings);
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            org.put(key, extra.get(key));
        }
        JSONObject user = new JSONObject(server.store().user(userId).toString()).put("fname", server.store().user(userId).getString("name"));
        user.remove("password");
        SessionUtility session = SessionUtility.getInstance(ApplicationLevel.getInstance());
        session.setOrgId("org1");
        session.setOrgResponseJson(org.toString());
        session.setUserId(userId);
        session.setAuthToken(server.store().createSession(userId));
        session.setUserJson(user.toString());
        session.setUserEmail(user.getString("email"));
        return server;
    }

    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    /** Idles the main looper until the condition holds (server calls run on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
