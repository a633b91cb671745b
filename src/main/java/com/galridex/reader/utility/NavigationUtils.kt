package com.galridex.reader.utility

import android.app.Activity
import android.content.Intent
import com.galridex.reader.activity.OrderDetailsActivity

/** Moves between the app's screens. */
object NavigationUtils {

    /** Shows the order (checkout) screen: the activity itself when it is the checkout, else a new one. */
    @JvmStatic
    fun openOrder(activity: Activity) {
        if (activity !is OrderDetailsActivity) {
            activity.startActivity(Intent(activity, OrderDetailsActivity::class.java))
        }
    }
}
