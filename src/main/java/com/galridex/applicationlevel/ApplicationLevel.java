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

    /** The string of a resource id; the fallback when the id is not a string of this app. */
    public String getResourceString(int resId, String fallback) {
        try {
            return getString(resId);
        } catch (android.content.res.Resources.NotFoundException e) {
            return fallback;
        }
    }
}
