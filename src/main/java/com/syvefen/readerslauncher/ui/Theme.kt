/*
 * Builds the reader's look from Settings: readerTypography scales four text sizes by the chosen
 * text size and picks the alignment and one of three font families, and two fixed palettes give
 * the light and dark colors. Static composition locals carry the colors, typography and haptics
 * flag to every screen, defaulting to dark colors, the typography of a default Settings and
 * haptics on. themeName gives the localized label for a theme choice.
 */
package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.Align
import com.syvefen.readerslauncher.data.FontChoice
import com.syvefen.readerslauncher.data.Settings
import com.syvefen.readerslauncher.data.TextSize
import com.syvefen.readerslauncher.data.ThemeChoice

/** Ink [fg] on paper [bg]; [dim] for secondary text, [rule] for lines. */
data class ReaderColors(val fg: Color, val bg: Color, val dim: Color, val rule: Color)

/** Text sizes, alignment, weight and family of every screen. */
data class ReaderTypography(
    val tile: TextUnit,
    val small: TextUnit,
    val title: TextUnit,
    val big: TextUnit,
    val textAlign: TextAlign,
    val weight: FontWeight,
    val family: FontFamily,
)

val DarkColors = ReaderColors(Color.White, Color.Black, Color(0xFF9E9E9E), Color(0xFF424242))
val LightColors = ReaderColors(Color.Black, Color.White, Color(0xFF616161), Color(0xFFBDBDBD))

/**
 * Each family pairs a regular face (light for Sans) with a bold one, so text asking for
 * FontWeight.Bold gets the second file.
 */
val Serif = FontFamily(Font(R.font.literata_regular), Font(R.font.literata_bold, FontWeight.Bold))
val Sans = FontFamily(Font(R.font.roboto_light), Font(R.font.roboto_bold, FontWeight.Bold))
val Mono = FontFamily(Font(R.font.roboto_mono_regular), Font(R.font.roboto_mono_bold, FontWeight.Bold))

fun readerTypography(s: Settings): ReaderTypography {
    /**
     * One factor scales every size alike; for example, LARGE gives tile 22 × 1.2 = 26.4sp and big
     * 64 × 1.2 = 76.8sp.
     */
    val k = when (s.textSize) {
        TextSize.SMALL -> 0.85f
        TextSize.MEDIUM -> 1f
        TextSize.LARGE -> 1.2f
    }
    /**
     * Only CENTER centers text; any other alignment falls back to Start, and the weight stays
     * Normal whatever the settings.
     */
    return ReaderTypography(
        tile = 22.sp * k,
        small = 15.sp * k,
        title = 19.sp * k,
        big = 64.sp * k,
        textAlign = if (s.align == Align.CENTER) TextAlign.Center else TextAlign.Start,
        weight = FontWeight.Normal,
        family = when (s.font) {
            FontChoice.SERIF -> Serif
            FontChoice.SANS -> Sans
            FontChoice.MONO -> Mono
        },
    )
}

/**
 * Being static, a new provided value recomposes everything under its provider, not just the
 * readers.
 */
val LocalColors = staticCompositionLocalOf { DarkColors }
val LocalTypo = staticCompositionLocalOf { readerTypography(Settings()) }
/** The Haptics setting. */
val LocalHaptics = staticCompositionLocalOf { true }

/**
 * Composable because stringResource reads resources through the composition.
 */
@Composable
fun themeName(theme: ThemeChoice): String = stringResource(
    when (theme) {
        ThemeChoice.DARK -> R.string.theme_dark
        ThemeChoice.LIGHT -> R.string.theme_light
        ThemeChoice.SYSTEM -> R.string.theme_system
    }
)
