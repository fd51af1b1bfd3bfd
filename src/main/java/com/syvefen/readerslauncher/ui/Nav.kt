package com.syvefen.readerslauncher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import com.syvefen.readerslauncher.data.AppRef
import com.syvefen.readerslauncher.data.MindfulTile
import com.syvefen.readerslauncher.data.TasksTile
import com.syvefen.readerslauncher.data.WeatherTile

/** The screens of the launcher. */
sealed class Screen {
    data object Home : Screen()
    data object Settings : Screen()
    data object WidgetPicker : Screen()
    data object Arrange : Screen()
    data object Hidden : Screen()
    data object Restore : Screen()
    data object Word : Screen()
    data object Recents : Screen()
    data class Book(val slot: Int) : Screen()
    data class Chapters(val slot: Int) : Screen()
    data class Apps(val mode: PickMode = PickMode.Launch) : Screen()
    data class Agenda(val tileId: String) : Screen()
    data class CalendarSetup(val tileId: String? = null) : Screen()
    data class MindfulSetup(val tileId: String? = null) : Screen()
    data class TasksSetup(val tileId: String? = null) : Screen()
}

/** What a tap on an app list does: launch it (the drawer) or hand it to the caller. */
sealed class PickMode {
    data object Launch : PickMode()
    class Single(val onPick: (AppRef) -> Unit) : PickMode()
}

/** The back stack; Home is always at its bottom. */
class Nav {
    private val stack = mutableStateListOf<Screen>(Screen.Home)
    val current: Screen get() = stack.last()

    fun push(s: Screen) { stack.add(s) }

    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    fun replace(s: Screen) { if (stack.size > 1) stack[stack.lastIndex] = s else stack.add(s) }

    fun home() { while (stack.size > 1) stack.removeAt(stack.lastIndex) }
}

/** One row of a [TextMenu]. */
class MenuItem(val label: String, val secondary: String? = null, val action: () -> Unit)

/** The open-menu state of Home. */
typealias HomeUi = MutableState<HomeMenu>

/** A text prompt shown over Home for a tile. */
sealed class HomePrompt {
    data class NewTask(val tile: TasksTile) : HomePrompt()
    data class City(val tile: WeatherTile) : HomePrompt()
    data class Minutes(val tile: MindfulTile, val mode: String) : HomePrompt()
    data class Rename(val ref: AppRef) : HomePrompt()
}
