package com.galridex.reader.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever

/** Receives the SMS Retriever broadcast: the consent screen for an OTP SMS, or a time-out. */
class SmsBroadcastReceiver : BroadcastReceiver() {

    interface Listener {
        fun onSuccess(intent: Intent)
        fun onTimeout()
    }

    var listener: Listener? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        @Suppress("DEPRECATION")
        val consent = intent.getParcelableExtra<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
        if (consent != null) listener?.onSuccess(consent) else listener?.onTimeout()
    }
}
