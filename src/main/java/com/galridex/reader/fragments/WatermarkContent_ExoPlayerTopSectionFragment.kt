/*
 * Same watermark rule as the WebinarPlayerFragment overload: the display name, plus two spaces and
 * the phone only when the phone has more than 4 characters.
 */
package com.galridex.reader.fragments

import androidx.compose.runtime.Composable
import composables.WatermarkText

@Composable
fun WatermarkContent(
    fragment: ExoPlayerTopSectionFragment
) {
    val watermarkText = if (fragment.getSessionUtility().getString("phone").length > 4) {
        "${fragment.getSessionUtility().getDisplayName()}  ${fragment.getSessionUtility().getString("phone")}"
    } else {
        fragment.getSessionUtility().getDisplayName()
    }
    WatermarkText(watermarkText)
}
