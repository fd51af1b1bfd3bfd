package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An Android AppWidget hosted on the grid at [height] rows. [cells] is the number of cells it occupies
 * (0 → derived from height). */
@Serializable @SerialName("appwidget")
data class AppWidgetTile(
    override val id: String = newId(),
    val appWidgetId: Int,
    val height: Int = 2,
    val label: String = "",
    val cells: Int = 0,
    val provider: String = "",
) : Tile() {
    /**
     * An explicit cells value wins; otherwise two cells per row, clamped to 2–12, e.g. height 3 →
     * 6, height 8 → 12.
     */
    fun cellCount(): Int = if (cells > 0) cells else (height * 2).coerceIn(2, 12)
}
