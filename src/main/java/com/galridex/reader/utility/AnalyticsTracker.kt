package com.galridex.reader.utility

import android.util.Log

/**
 * The login screens' analytics events. Analytics is not part of this build: each event is only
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
}
