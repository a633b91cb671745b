/*
 * Loops until its coroutine is cancelled, turning player duration minus position into a live flag
 * and a countdown label. A null player gives 0 remaining, which reads as live.
 */
package com.galridex.reader.fragments

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Refreshes the live flag and the remaining-time label once per second.
suspend fun runLiveCountdown(
    fragment: WebinarPlayerFragment,
    isLive: MutableState<Boolean>,
    countdownText: MutableState<String>
) {
    while (true) {
        val duration = fragment.getPlayer()?.duration?.coerceAtLeast(1L) ?: 0L
        val position = fragment.getPlayer()?.getCurrentPosition() ?: 0L
        val remaining = duration - position

        // Live means within 5000 ms of the end. For example, a duration of 600000 and a position
        // of 477000 leave 123000, which is shown as "-2:03".
        isLive.value = remaining <= 5000
        countdownText.value = if (isLive.value) {
            "Live"
        } else {
            val minutes = (remaining / 60000).toInt()
            val seconds = ((remaining % 60000) / 1000).toInt()
            "-${minutes}:${if (seconds < 10) "0$seconds" else seconds}"
        }

        delay(1000)
    }
}
