package com.galridex.reader.utility

import android.util.Log

/**
 * The app's analytics events. Analytics is not part of this build: each event is only
 * written to the log.
 */
object AnalyticsTracker {
    private const val TAG = "Analytics"

    object AnalyticsProvider {
        const val loginClicked = "login_clicked"
        const val signUpClicked = "sign_up_clicked"
        const val skipClicked = "skip_clicked"
        const val otpTimeout = "otp_timeout"
        fun otpLoginEvent() = "otp_login"
        fun getLoginEvent() = "login"
        fun accountSelectionClosed() = "account_selection_closed"
        fun emailOtpSent() = "email_otp_sent"
        fun emailVerified() = "email_verified"
        fun otpSent() = "otp_sent"
        fun otpVerified() = "otp_verified"
        fun phoneLoginClosed() = "phone_login_closed"
        fun requestTimeout() = "request_timeout"
        fun termsClosed() = "terms_closed"
    }

    object Events {
        fun otpScreenShown() = "otp_screen_shown"
        fun skipClicked() = "skip_clicked"
        fun loginOtpResent() = "login_otp_resent"
        fun signupOtpResent() = "signup_otp_resent"
    }

    @JvmStatic
    fun logEvent(event: String) = Log.d(TAG, event)

    /** This tracker, as the Java screens reach it (AnalyticsTracker.analytics). */
    @JvmField
    val analytics: AnalyticsTracker = this

    /** The membership offer was shown for a locked item of the source. */
    fun trackMembershipSheet(source: String) = Log.d(TAG, "membership_sheet $source")

    @JvmStatic
    fun trackEvent(event: String) = Log.d(TAG, event)

    fun trackLoginMethod(method: String) = Log.d(TAG, "login_method $method")

    fun trackLoginMethod(flow: String, method: String) = Log.d(TAG, "$flow $method")

    fun googleLoginMethod() = "google"

    fun trackLoginSuccess() = Log.d(TAG, "login_success")

    fun trackSocialLogin(method: String, flow: String?) = Log.d(TAG, "social_login $method ${flow ?: ""}")

    fun logForgotPasswordClicked() = Log.d(TAG, "forgot_password_clicked")

    fun onUserLoggedIn() = Log.d(TAG, "user_logged_in")

    fun trackMultipleAccounts() = Log.d(TAG, "multiple_accounts")

    // ==== home ====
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

    // ==== store and purchase ====
    /** The user left the checkout (the already-enrolled sheet's exit). */
    @JvmStatic
    fun trackExit() = Log.d(TAG, "checkout_exit")

    /** A label in the org's language (its "labels" setting), else the app's string. */
    fun localize(id: Int, key: String): String =
        com.galridex.applicationlevel.ApplicationLevel.getInstance().getLocalizedString(id, key)

    /** The user the events are recorded for: the logged-in user. */
    fun userId(): String = com.galridex.applicationlevel.ApplicationLevel.getInstance().getUserId_2()
    // ==== end store and purchase ====
}
