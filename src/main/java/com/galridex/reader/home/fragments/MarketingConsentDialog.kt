package com.galridex.reader.home.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.learn.reader.R
import com.galridex.reader.utility.AnalyticsTracker

/** Asks a newly signed-up user for marketing consent; the sign-up is recorded with the answer. */
class MarketingConsentDialog() : DialogFragment() {

    // Kept in the arguments, which the fragment manager restores with the dialog after a rotation.
    constructor(authType: String?, referralCode: String?) : this() {
        arguments = Bundle().apply { putString("authType", authType); putString("referralCode", referralCode) }
    }

    private val authType get() = arguments?.getString("authType")
    private val referralCode get() = arguments?.getString("referralCode")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.marketing_consent_message)
            .setPositiveButton(R.string.yes) { _, _ -> AnalyticsTracker.markUserSignup(authType, referralCode, true) }
            .setNegativeButton(R.string.no) { _, _ -> AnalyticsTracker.markUserSignup(authType, referralCode, false) }
            .create()
    }
}
