/*
 * Returns a lambda that stops the fragment's player, skipping the call when no player is present.
 */
package com.galridex.reader.fragments

fun StopPlaybackAction(
    fragment: WebinarPlayerFragment
): () -> Unit {
    return {
        fragment.getPlayer()?.stop()
    }
}
