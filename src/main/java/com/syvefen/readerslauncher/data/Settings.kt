package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

enum class ThemeChoice { DARK, LIGHT, SYSTEM }

enum class TextSize { SMALL, MEDIUM, LARGE }

/** Every setting of the settings screen; [readerSp] 0 means the reader's default text size. */
@Serializable
data class Settings(
    val theme: ThemeChoice = ThemeChoice.DARK,
    val font: FontChoice = FontChoice.SANS,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val doubleTapTheme: Boolean = true,
    val swipeDownNotifications: Boolean = true,
    val showStatusBar: Boolean = true,
    val haptics: Boolean = true,
    val autoRotate: Boolean = false,
    val doubleTapShortcuts: Boolean = true,
    val readerSp: Int = 0,
    val bookSerif: Boolean = true,
)
