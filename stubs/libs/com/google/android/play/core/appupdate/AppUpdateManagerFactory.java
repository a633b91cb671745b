/*
 * Stand-in for Google Play's in-app update library (com.google.android.play:core). It answers
 * "no update available" until setAvailableUpdate names one (the store side of a test or a run).
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateManagerFactory {

    private static AppUpdateInfo info = noUpdate();

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }

    /** The store offers an update with this priority (0 to 5) and staleness in days. */
    public static synchronized void setAvailableUpdate(int priority, Integer stalenessDays) {
        info = new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, priority, stalenessDays);
    }

    /** Back to "no update available". */
    public static synchronized void clearAvailableUpdate() {
        info = noUpdate();
    }

    static synchronized AppUpdateInfo currentInfo() {
        return info;
    }

    private static AppUpdateInfo noUpdate() {
        return new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE, 0, null);
    }
}
