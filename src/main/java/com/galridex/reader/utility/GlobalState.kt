package com.galridex.reader.utility

import android.widget.Toast
import com.galridex.applicationlevel.ApplicationLevel

/** State the screens share for the life of the process. */
object GlobalState {

    /** A membership the user chose to buy before logging in, bought once logged in. */
    private var pendingMembershipItem: Any? = null

    @JvmStatic
    fun getPendingMembershipItem(): Any? = pendingMembershipItem

    @JvmStatic
    fun setPendingMembershipItem(item: Any?) {
        pendingMembershipItem = item
    }

    /** A short message over whatever screen is showing. */
    @JvmStatic
    fun showMessage(message: String) {
        Toast.makeText(ApplicationLevel.getInstance(), message, Toast.LENGTH_LONG).show()
    }
}
