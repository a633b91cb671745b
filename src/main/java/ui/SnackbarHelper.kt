package ui

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Shows a message in a snackbar at the foot of the screen. */
object SnackbarHelper {
    @JvmStatic
    fun show(activity: Activity, anchor: View, message: String) {
        if (!activity.isFinishing) {
            Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).show()
        }
    }
}
