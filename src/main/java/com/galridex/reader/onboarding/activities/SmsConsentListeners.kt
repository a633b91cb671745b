package com.galridex.reader.onboarding.activities

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

/** The SMS user-consent request has started: the OTP SMS will come as a broadcast. */
class SmsConsentSuccessListener : OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
        Log.d("SmsConsent", "listening for the OTP SMS")
    }
}

/** The SMS user-consent request could not start: the OTP is typed by hand. */
class SmsConsentFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.d("SmsConsent", "no SMS consent: " + e.message)
    }
}
