package com.galridex.reader.utility

import androidx.fragment.app.FragmentActivity
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.home.fragments.MembershipSheets

/** Finishes a membership purchase the user started before logging in. */
object MembershipPurchaseHandler {

    /**
     * A user whose membership turns out active has nothing to buy; otherwise the membership
     * sheet opens for the chosen item.
     */
    @JvmStatic
    fun handlePendingPurchase(activity: FragmentActivity, session: SessionUtility, item: Any?, membership: MembershipModel, listener: Any?) {
        if (membership.isActive() || item == null || activity.isFinishing) return
        val sheet = MembershipSheets.getInstance("pending_purchase")
        sheet.show(activity.supportFragmentManager, sheet.tag)
    }
}
