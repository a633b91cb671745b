package com.galridex.applicationlevel;

import android.app.Application;

import com.galridex.reader.utility.SessionUtility;

/**
 * The app's Application: one instance for the process, reached through getInstance(). The
 * organisation, user and session ids live in SessionUtility, so a logged-in user stays logged in
 * across starts. The user id is read with getUserId_2(): Context already has a getUserId().
 */
public class ApplicationLevel extends Application {

    private static ApplicationLevel instance;

    public static ApplicationLevel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private SessionUtility session() {
        return SessionUtility.getInstance(this);
    }

    public String getOrgId() {
        return session().getOrgId();
    }

    public void setOrgId(String orgId) {
        session().setOrgId(orgId);
    }

    public String getUserId_2() {
        return session().getUserId();
    }

    public void setUserId(String userId) {
        session().setUserId(userId);
    }

    public String getSessionId() {
        return session().getAuthToken();
    }

    public void setSessionId(String sessionId) {
        session().setAuthToken(sessionId);
    }

    // ==== home (issue 3: HomeActivity) ====
    private volatile int discussionNotificationCount;

    /**
     * Fetches, in the background, how many discussion notifications the logged-in user has
     * not read (GET discussions/notificationCount); getDiscussionNotificationCount() holds it.
     */
    public void fetchDiscussionNotificationAndBadgeCount() {
        if (!session().isLoggedIn()) {
            return;
        }
        new Thread(() -> {
            try {
                com.galridex.reader.network.ServiceResponse response =
                        com.galridex.reader.network.ApiClient.doGetRequest("discussions/notificationCount", new java.util.HashMap<>());
                if (response != null && response.getStatusCode() == 200) {
                    discussionNotificationCount = new org.json.JSONObject(response.getResponse()).optInt("count", 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "discussion-count").start();
    }

    public int getDiscussionNotificationCount() {
        return discussionNotificationCount;
    }
    // ==== end home ====
}
