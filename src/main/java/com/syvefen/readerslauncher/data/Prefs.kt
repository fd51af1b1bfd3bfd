package com.syvefen.readerslauncher.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json

/** The settings, kept in SharedPreferences as one JSON value; one setter per settings row. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    private val current = MutableStateFlow(
        runCatching { json.decodeFromString(Settings.serializer(), sp.getString("settings", null)!!) }
            .getOrDefault(Settings())
    )
    val settings: StateFlow<Settings> = current

    fun set(s: Settings) {
        sp.edit().putString("settings", json.encodeToString(Settings.serializer(), s)).apply()
        current.value = s
    }

    private fun put(change: (Settings) -> Settings) = set(change(current.value))

    var font: FontChoice get() = current.value.font; set(v) = put { it.copy(font = v) }
    var textSize: TextSize get() = current.value.textSize; set(v) = put { it.copy(textSize = v) }
    var align: Align get() = current.value.align; set(v) = put { it.copy(align = v) }
    var doubleTapTheme: Boolean get() = current.value.doubleTapTheme; set(v) = put { it.copy(doubleTapTheme = v) }
    var swipeDownNotifications: Boolean
        get() = current.value.swipeDownNotifications; set(v) = put { it.copy(swipeDownNotifications = v) }
    var showStatusBar: Boolean get() = current.value.showStatusBar; set(v) = put { it.copy(showStatusBar = v) }
    var haptics: Boolean get() = current.value.haptics; set(v) = put { it.copy(haptics = v) }
    var autoRotate: Boolean get() = current.value.autoRotate; set(v) = put { it.copy(autoRotate = v) }
    var doubleTapShortcuts: Boolean
        get() = current.value.doubleTapShortcuts; set(v) = put { it.copy(doubleTapShortcuts = v) }
    var bookSerif: Boolean get() = current.value.bookSerif; set(v) = put { it.copy(bookSerif = v) }
    var readerSp: Int get() = current.value.readerSp; set(v) = put { it.copy(readerSp = v) }

    /** Dark → light → system → dark. */
    fun nextTheme() = put { it.copy(theme = ThemeChoice.entries[(it.theme.ordinal + 1) % ThemeChoice.entries.size]) }

    /** The opposite of what shows now: light when the screen is dark, else dark. */
    fun toggleTheme(systemDark: Boolean) =
        put { it.copy(theme = if (isDark(it.theme, systemDark)) ThemeChoice.LIGHT else ThemeChoice.DARK) }
}

fun isDark(theme: ThemeChoice, systemDark: Boolean): Boolean =
    theme == ThemeChoice.DARK || (theme == ThemeChoice.SYSTEM && systemDark)
