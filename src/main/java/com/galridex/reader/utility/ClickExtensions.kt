package com.galridex.reader.utility

import android.os.SystemClock
import android.view.View

private const val DEBOUNCE_MS = 600L

/**
 * A click listener that ignores a second tap within 600 ms (no double submits). A disabled view
 * takes no taps, so a click on one comes from the screen itself (a completed code submits through
 * its disabled submit button) and always runs.
 */
fun View.debounceClick(action: (View) -> Unit) {
    var last = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (!view.isEnabled || last == 0L || now - last >= DEBOUNCE_MS) {
            last = now
            action(view)
        }
    }
}

fun View.setDebouncedClickListener(action: (View) -> Unit) = debounceClick(action)
