package com.galridex.reader.utility

import android.app.Dialog
import android.view.WindowManager

object DialogUtils {
    /** Sizes a shown dialog to this fraction of the screen's width. */
    @JvmStatic
    fun setWidthRatio(dialog: Dialog, ratio: Float) {
        val window = dialog.window ?: return
        val width = (dialog.context.resources.displayMetrics.widthPixels * ratio).toInt()
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
