package com.galridex.reader.home.livesessions

import android.os.Bundle
import com.galridex.learn.reader.R
import com.galridex.reader.utility.SessionUtility

/**
 * The paid live session's page when the login was with another account than the one that paid
 * (LoginActivity, with its extras: sourceId, EMAIL_ID, ORDER_ID): the session as the landing page
 * shows it, leading to it the same way; its paid order's sheet (show_bottom_sheet) also names the
 * email it was paid with.
 */
class LiveSessionsPostPaymentActivity : LiveSessionsLandingPageActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!intent.hasExtra("ITEM_ID")) intent.putExtra("ITEM_ID", intent.getStringExtra("sourceId"))
        super.onCreate(savedInstanceState)
    }

    override fun paidText(order: String) =
        getString(R.string.live_session_paid_with, order, intent.getStringExtra("EMAIL_ID"), sessionEmail())

    private fun sessionEmail() = SessionUtility.getInstance(this).getUserEmail()
}
