/*
 * Shows toasts, one-button alert dialogs and the soft keyboard, and converts dp sizes and formats
 * numbers for the login screens. Toasts go through the application context, so callers need not
 * pass one, and showMessage ignores the context it is given. Error dialogs pass through showAlert,
 * which is where the check for a finishing activity happens.
 */
package com.galridex.reader.utility

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.learn.reader.R
import java.text.NumberFormat

/** Messages (toasts, alerts), the soft keyboard and dp sizes for the login screens. */
object ToastUtils {

    /**
     * Read anew from ApplicationLevel on each access rather than kept in a field.
     */
    private val app: Context get() = ApplicationLevel.getInstance()

    @JvmStatic
    fun showToast(message: String?) {
        // A null or empty message shows nothing at all.
        if (!message.isNullOrEmpty()) Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
    }

    @JvmStatic
    fun showLongToast(message: String?) {
        if (!message.isNullOrEmpty()) Toast.makeText(app, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showMessage(context: Context, message: String?) = showToast(message)

    @JvmStatic
    fun showAlert(context: Context, title: String?, message: String?) {
        // No dialog is shown for an activity that is already finishing.
        if (context is Activity && context.isFinishing) return
        AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(context.getString(R.string.ok), null).show()
    }

    /**
     * A null message falls back to the somethingwentwrong string, under the error string as title.
     */
    @JvmStatic
    fun showErrorDialog(context: Context, message: String?) =
        showAlert(context, context.getString(R.string.error), message ?: context.getString(R.string.somethingwentwrong))

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // When nothing has focus, a new View that is in no window is used instead.
        val view = activity.currentFocus ?: View(activity)
        hideKeyboardFrom(activity, view)
    }

    @JvmStatic
    fun hideKeyboardFrom(context: Context, view: View) {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showKeyboard(view: View, context: Context) {
        // Focus is requested first, so that the keyboard opens for this view.
        view.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Uses the system density, and toInt drops the fraction: 16 dp at density 2.75 gives 44 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Grouping follows the default locale, so 1234567 becomes "1,234,567" in US English.
     */
    @JvmStatic
    fun formatNumber(number: Int): String = NumberFormat.getIntegerInstance().format(number)

    /** A short toast (EditProfileFragment). */
    @JvmStatic
    fun show(message: String?) = showToast(message)
}
