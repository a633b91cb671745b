/*
 * Builds the watermark from session data: the display name, plus two spaces and the phone when the
 * phone is longer than 4 characters.
 */
package com.galridex.reader.fragments

import androidx.compose.runtime.Composable
import composables.WatermarkText

@Composable
fun WatermarkContent(
    fragment: WebinarPlayerFragment
) {
    // The threshold is strict: "12345" is appended, while "1234" leaves only the name.
    val watermarkText = if (fragment.getSessionUtility().getString("phone").length > 4) {
        "${fragment.getSessionUtility().getDisplayName()}  ${fragment.getSessionUtility().getString("phone")}"
    } else {
        fragment.getSessionUtility().getDisplayName()
    }
    WatermarkText(watermarkText)
}
