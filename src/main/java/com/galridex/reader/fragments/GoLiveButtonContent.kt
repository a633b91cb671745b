/*
 * Renders the fixed white "Go Live" label inside a Row, with its text style taken from the given
 * WebinarPlayerFragment.
 */
package com.galridex.reader.fragments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RowScope.GoLiveButtonContent(
    fragment: WebinarPlayerFragment
) {
    Text(
        text = "Go Live",
        color = Color.White,
        style = fragment.getButtonTextStyle()
    )
}
