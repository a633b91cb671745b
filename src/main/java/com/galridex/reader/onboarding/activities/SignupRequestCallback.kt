package com.galridex.reader.onboarding.activities

import login.LoginEvent
import org.json.JSONObject

/**
 * The email step of a sign-up or sign-in by email code: asks the server to send the code to the
 * email in params (with the name, for a new account); the screen then shows the code entry.
 */
class SignupRequestCallback(
    private val params: JSONObject,
    private val activity: EmailPhoneLoginActivity,
    private val step: String?
) : Runnable {
    override fun run() {
        val email = params.optString("email").substringAfter(activity.sessionUtility().getOrgPrefix() + "-")
        activity.getViewModel().dispatch(LoginEvent.RequestOtp(step ?: "signup", params.toString(), email))
    }
}
