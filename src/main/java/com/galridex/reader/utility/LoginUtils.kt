package com.galridex.reader.utility

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.galridex.learn.reader.R
import com.galridex.reader.onboarding.activities.LoginActivity

/** The login gate of screens that need a logged-in user. */
object LoginUtils {

    /**
     * True when the user must log in first: then a dialog shows the message with a button to the
     * login screen, which is told where the user was going (GO_TO_TAB) and from where (source).
     */
    @JvmStatic
    @JvmOverloads
    fun checkLoginCommon(activity: Activity, goToTab: String, message: String, source: String? = null): Boolean {
        if (SessionUtility.getInstance(activity).isLoggedIn) return false
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_required)
            .setMessage(message)
            .setPositiveButton(R.string.login) { _, _ ->
                val intent = Intent(activity, LoginActivity::class.java).putExtra("GO_TO_TAB", goToTab)
                if (source != null) intent.putExtra("source", source)
                activity.startActivity(intent)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
        return true
    }
}
