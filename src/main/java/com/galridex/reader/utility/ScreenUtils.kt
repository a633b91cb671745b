package com.galridex.reader.utility

import android.content.Context

object ScreenUtils {
    /** The current orientation: Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation
}
