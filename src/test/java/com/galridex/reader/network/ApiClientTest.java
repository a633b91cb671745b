/*
 * Exercises ApiClient's static get and post calls against StubServer, with ApplicationLevel
 * holding the user and session ids that the requests run under. Each test starts from a reset
 * server. When a test needs ApiClient to log in again by itself after a rejected session, it first
 * saves login details in SessionUtility. Other tests switch the server to maintenance and expect
 * the maintenance screen instead of a result.
 */
package com.galridex.reader.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.SessionUtility;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private StubServer server;
    private ApplicationLevel app;

    @Before
    public void setUp() {
        // The server is reset before each test so sessions and settings left by earlier tests
        // don't carry over.
        server = StubServer.start();
        server.reset();
        app = (ApplicationLevel) RuntimeEnvironment.getApplication();
    }

    @Test
    public void postAndGetReachTheServerAndReturnWhatItComputed() throws Exception {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("email", "asha@courses.example");
        credentials.put("password", "secret1");
        // The JSON answer carries authToken and userId; the token must be one the server's store
        // now holds, which shows the post reached it.
        ServiceResponse login = ApiClient.doPostRequest("login", credentials);
        assertEquals(200, login.getStatusCode());
        JSONObject session = new JSONObject(login.getResponse());
        assertTrue(server.store().hasSession(session.getString("authToken")));

        // The login's ids are put on the app before the GET, so the profile request runs under
        // that session.
        app.setUserId(session.getString("userId"));
        app.setSessionId(session.getString("authToken"));
        ServiceResponse profile = ApiClient.doGetRequest("users/user1", new HashMap<>());
        assertEquals(200, profile.getStatusCode());
        assertEquals("Asha Rao", new JSONObject(profile.getResponse()).getString("name"));
    }

    @Test
    public void sessionTimeOutLogsInAgainWithTheStoredCredentialsAndRepeatsTheRequest() throws Exception {
        // The saved credentials are what the repeat login uses; "expired-token" is unknown to the
        // server, so the first GET is refused and ApiClient must log in, put the new session on
        // the app and repeat the GET.
        SessionUtility.getInstance(app).saveLogin("asha@courses.example", "secret1", "", "", "Asha Rao", "");
        app.setUserId("user1");
        app.setSessionId("expired-token");

        ServiceResponse profile = ApiClient.doGetRequest("users/user1", new HashMap<>());

        assertEquals("Asha Rao", new JSONObject(profile.getResponse()).getString("name"));
        assertNotEquals("expired-token", app.getSessionId());
        assertTrue(server.store().hasSession(app.getSessionId()));
    }

    @Test
    public void maintenanceAnswerOpensTheMaintenanceScreen() throws Exception {
        server.setMaintenance(true);

        // A maintenance answer gives null instead of a response and starts AppMaintenanceActivity
        // from the application.
        assertNull(ApiClient.doGetRequest("organizations/org1", new HashMap<>()));
        assertEquals(AppMaintenanceActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAgainDuringMaintenanceFailsWithTheMaintenanceScreen() throws Exception {
        SessionUtility.getInstance(app).saveLogin("asha@courses.example", "secret1", "", "", "Asha Rao", "");
        app.setUserId("user1");
        // With no session and the server in maintenance, the login this GET makes meets the
        // maintenance answer, so it still returns null and opens the maintenance screen.
        app.setSessionId("");
        server.setMaintenance(true);

        assertNull(ApiClient.doGetRequest("users/user1", new HashMap<>(), true));
        assertEquals(AppMaintenanceActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestsWaitingForAnotherRequestsFailedLoginStillReturn() throws Exception {
        // The password was changed elsewhere: each login again fails.
        SessionUtility.getInstance(app).saveLogin("asha@courses.example", "changed", "", "", "Asha Rao", "");
        app.setUserId("user1");
        app.setSessionId("");
        // Ten daemon threads start 3 ms apart, so later ones arrive while an earlier one's login
        // is in progress; join waits up to 20 s for each, and a thread still alive means its
        // request never returned. Daemon threads keep a stuck request from holding the test JVM
        // open.
        Thread[] requests = new Thread[10];
        for (int i = 0; i < requests.length; i++) {
            requests[i] = new Thread(() -> {
                try {
                    ApiClient.doGetRequest("users/user1", new HashMap<>(), true);
                } catch (java.io.IOException e) {
                    // Runnable cannot throw IOException, so it is rethrown unchecked; that ends
                    // only this thread.
                    throw new IllegalStateException(e);
                }
            });
            requests[i].setDaemon(true);
            requests[i].start();
            Thread.sleep(3);
        }
        for (Thread request : requests) {
            request.join(20000);
            assertFalse(request.isAlive());
        }
    }
}
