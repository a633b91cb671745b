package com.galridex.reader.home.livesessions

import android.os.Bundle
import android.widget.TextView
import com.galridex.learn.reader.R
import com.galridex.reader.utility.SessionUtility
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The paid live session's page when the login was with another account than the one that paid
 * (LoginActivity, with its extras: sourceId, EMAIL_ID, ORDER_ID): the session as the landing page
 * shows it, leading to it the same way; show_bottom_sheet adds a sheet that names the order and
 * the email it was paid with.
 */
class LiveSessionsPostPaymentActivity : LiveSessionsLandingPageActivity() {

    var sheet: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!intent.hasExtra("ITEM_ID")) intent.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("show_bottom_sheet", false)) {
            val order = intent.getStringExtra("ORDER_ID")?.let { " (order $it)" } ?: ""
            sheet = BottomSheetDialog(this).apply {
                setContentView(TextView(context).apply {
                    setPadding(32, 32, 32, 32)
                    text = getString(R.string.live_session_paid_with, order, intent.getStringExtra("EMAIL_ID"), sessionEmail())
                })
                show()
            }
        }
    }

    private fun sessionEmail() = SessionUtility.getInstance(this).getUserEmail()
}
