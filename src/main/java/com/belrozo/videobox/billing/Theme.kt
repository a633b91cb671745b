/*
 * Picks one of two color sets from color resources depending on darkTheme, which defaults to the
 * system dark-mode setting. It then wraps the given content in MaterialTheme with those colors and
 * a shared private typography value. getTypography returns that same typography value, so code
 * outside composition can read the styles the theme applies.
 */
package com.belrozo.videobox.billing

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import i2.g0_2
import n2.a0_2
import n2.k_2
import t0.i2_2
import t0.x_2
import u2.w_2
import us.zoom.videomeetings.R

@Composable fun ZMTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Colors are read with colorResource during composition, and only the chosen branch's
    // resources are read.
    val colors = if (darkTheme) {
        x_2.g(
            primary = colorResource(id = R.color.zm_v1_white),
            primaryContainer = colorResource(id = R.color.zm_v1_blue_E500),
            secondary = colorResource(id = R.color.zm_v1_white),
            secondaryContainer = colorResource(id = R.color.zm_v1_gray_F650),
            background = colorResource(id = R.color.zm_v1_gray_1800),
            surface = colorResource(id = R.color.zm_v1_gray_1400)
        )
    } else {
        x_2.n(
            primary = colorResource(id = R.color.zm_text_light_dark),
            primaryContainer = colorResource(id = R.color.zm_v1_blue_C900),
            secondary = colorResource(id = R.color.zm_v1_black),
            secondaryContainer = colorResource(id = R.color.zm_v1_gray_600),
            background = colorResource(id = R.color.zm_v1_white_600),
            surface = colorResource(id = R.color.zm_v1_white)
        )
    }

    // No shapes are passed, so MaterialTheme keeps its default shapes.
    MaterialTheme(
        colorScheme = colors,
        typography = typography,
        content = content
    )
}

/**
 * Built once when the file is initialized and shared by every ZMTheme call. titleLarge uses the
 * same value, 24, for font size and line height, so its lines get no extra leading.
 */
private val typography = i2_2(
    titleLarge = g0_2(
        fontFamily = k_2.v.a(),
        fontWeight = a0_2.v.a(),
        fontSize = w_2.f(24),
        lineHeight = w_2.f(24),
        letterSpacing = w_2.d(0.5)
    ),
    bodyMedium = g0_2(
        fontFamily = k_2.v.b(),
        fontWeight = a0_2.v.c(),
        fontSize = w_2.f(14),
        lineHeight = w_2.f(24),
        letterSpacing = w_2.d(0.5)
    ),
    bodySmall = g0_2(
        fontFamily = k_2.v.b(),
        fontWeight = a0_2.v.d(),
        fontSize = w_2.f(12),
        lineHeight = w_2.f(20),
        letterSpacing = w_2.d(0.3)
    )
)

// Getting typography
fun getTypography(): i2_2 {
    // Returns the same instance the theme passes to MaterialTheme.
    return typography
}
