/*
 * Stand-in for Google Play's in-app update library (com.google.android.play:core): what the store
 * says about an update of this app.
 */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {

    private final int updateAvailability;
    private final int updatePriority;
    private final Integer clientVersionStalenessDays;

    public AppUpdateInfo(int updateAvailability, int updatePriority, Integer clientVersionStalenessDays) {
        this.updateAvailability = updateAvailability;
        this.updatePriority = updatePriority;
        this.clientVersionStalenessDays = clientVersionStalenessDays;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int updatePriority() {
        return updatePriority;
    }

    public Integer clientVersionStalenessDays() {
        return clientVersionStalenessDays;
    }
}
