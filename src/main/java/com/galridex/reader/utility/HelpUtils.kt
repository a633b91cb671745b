/*
 * Shows a help dialog over the given activity; its positive button opens ContactUsActivity and its
 * negative one only closes the dialog.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.galridex.learn.reader.R
import com.galridex.reader.home.activities.ContactUsActivity

/** The help shown from the home screen's menu button. */
object HelpUtils {

    @JvmStatic
    fun showHelp(activity: Activity) {
        // The activity is both the dialog's context and the one that starts the contact screen
        // when the button is clicked.
        AlertDialog.Builder(activity)
            .setTitle(R.string.help_title)
            .setMessage(R.string.help_message)
            .setPositiveButton(R.string.contact_us) { _, _ ->
                activity.startActivity(Intent(activity, ContactUsActivity::class.java))
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
