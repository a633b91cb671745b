package com.galridex.reader.utility

import android.util.Log

/**
 * The app's analytics events. No analytics service is wired up in this build: each event is
 * written to the log only.
 */
object AnalyticsTracker {

    private const val TAG = "AnalyticsTracker"

    // ==== home (issue 3) ====
    const val AUTH_TYPE_GOOGLE = "google"

    /** A bottom-bar tab tap (the event name is the one the tabs use). */
    @JvmStatic
    fun logAddToCartItemClick(itemName: String, screenNameCurrent: String, itemNumber: Int, positionCurrent: Int) {
        Log.d(TAG, "tab_click item=$itemName from=$screenNameCurrent number=$itemNumber position=$positionCurrent")
    }

    @JvmStatic
    fun logCommunityTabClick(itemName: String, screenNameCurrent: String, itemNumber: Int, positionCurrent: Int, messagingEnabled: Boolean) {
        Log.d(TAG, "community_tab_click item=$itemName from=$screenNameCurrent number=$itemNumber position=$positionCurrent messaging=$messagingEnabled")
    }

    @JvmStatic
    fun logAppUpdateAccepted(isForceUpdate: Boolean, stalenessDays: Int?) {
        Log.d(TAG, "app_update_accepted force=$isForceUpdate staleness=$stalenessDays")
    }

    @JvmStatic
    fun logAppUpdateCancelled(isForceUpdate: Boolean, stalenessDays: Int?) {
        Log.d(TAG, "app_update_cancelled force=$isForceUpdate staleness=$stalenessDays")
    }

    @JvmStatic
    fun markUserSignup(authType: String?, referralCode: String?, marketingConsent: Boolean) {
        Log.d(TAG, "user_sign_up auth=$authType referral=$referralCode consent=$marketingConsent")
    }
    // ==== end home ====
}
