package com.galridex.reader.fragments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import n1.n1_2

/**
 * Needs a RowScope receiver, so it can only be called inside row content, such as a button's.
 */
@Composable
fun RowScope.GoLiveButtonContent(
    fragment: WebinarPlayerFragment
) {
    Text(
        text = "Go Live",
        color = n1_2.b.h(),
        style = fragment.getButtonTextStyle()
    )
}
