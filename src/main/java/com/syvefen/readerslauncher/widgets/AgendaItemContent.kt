/*
 * Renders one agenda event as a text row. The title goes on top and a line under it gives when the
 * event happens, plus its location if present. Tapping the row opens the event in the app set on
 * the tile.
 */
package com.syvefen.readerslauncher.widgets

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.syvefen.readerslauncher.data.CalendarTile
import com.syvefen.readerslauncher.ui.TextRow

internal class AgendaItemContent(
    private val items: List<EventInfo>,
    private val now: Long,
    private val context: Context,
    private val tile: CalendarTile
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event: EventInfo = items[index]
        val title: String = event.title
        val whenText: String = whenString(event, now)
        val location = event.location
        // The location is appended after a middle dot only when it is non-null and has
        // non-whitespace text. For example, when text "W" with location "Room 4" gives "W · Room
        // 4", while a blank location leaves just "W".
        val subtitleSuffix: String =
            if (location != null && !location.isBlank()) " \u00b7 " + event.location else ""
        val subtitle: String = whenText + subtitleSuffix
        // Keyed on context, event and tile, so the same click action is reused across
        // recompositions until one of these changes.
        val onClick: () -> Unit = remember(context, event, tile) {
            OpenEventAction(context, event, tile)
        }
        TextRow(
            text = title,
            secondary = subtitle,
            onClick = onClick
        )
    }
}
