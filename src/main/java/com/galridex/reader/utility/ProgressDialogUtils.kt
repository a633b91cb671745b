package com.galridex.reader.utility

import android.app.ProgressDialog
import android.content.Context

/** The one "please wait" dialog over the current screen. */
object ProgressDialogUtils {

    private var dialog: ProgressDialog? = null

    @JvmStatic
    fun showProgressDialog(context: Context) {
        hideProgressDialog()
        dialog = ProgressDialog(context).apply {
            setCancelable(false)
            show()
        }
    }

    @JvmStatic
    fun hideProgressDialog() {
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            // the screen it belonged to is gone
        }
        dialog = null
    }
}
