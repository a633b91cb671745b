package com.galridex.reader.course;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Logs a seed user in on the stand-in server and waits for the app's background work. */
final class CourseTestSupport {

    private CourseTestSupport() {
    }

    static void login(String userId, JSONObject orgFlags) throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        ApplicationLevel app = ApplicationLevel.getInstance();
        app.setUserId(userId);
        app.setSessionId(server.store().createSession(userId));
        JSONObject org = new JSONObject(server.store().organization("org1").toString());
        for (java.util.Iterator<String> keys = orgFlags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            org.put(key, orgFlags.get(key));
        }
        SessionUtility.getInstance(app).setOrgResponseJson(org.toString());
    }

    /** Idles the main looper until the condition holds (background threads talk to the server). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
