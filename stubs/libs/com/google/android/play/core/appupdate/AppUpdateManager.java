/*
 * Stand-in for Google Play's in-app update library (com.google.android.play:core). There is no
 * Play Store here: the update info is whatever AppUpdateManagerFactory holds ("no update
 * available" unless set otherwise), and the update flow is an activity started for result with
 * the action UPDATE_FLOW, whose result comes back to the caller's onActivityResult.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {

    public static final String UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW";
    public static final String EXTRA_UPDATE_TYPE = "update_type";

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(AppUpdateManagerFactory.currentInfo());
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        int availability = info.updateAvailability();
        if (availability != UpdateAvailability.UPDATE_AVAILABLE
                && availability != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return false;
        }
        activity.startActivityForResult(new Intent(UPDATE_FLOW).putExtra(EXTRA_UPDATE_TYPE, appUpdateType), requestCode);
        return true;
    }
}
