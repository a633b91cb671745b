package com.galridex.reader.utility

import android.util.Log

/** Debug log lines with the app's tag. */
object AppLog {
    @JvmStatic
    fun log(where: String, message: String) {
        Log.d("Galridex", "$where $message")
    }
}
