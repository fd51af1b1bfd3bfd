package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Upcoming events of [calendarIds], opened with the app of package [app] ("" = the default).
 * [calendarKeys] ("account\u0000name") are set by a restore until the ids are bound again.
 */
@Serializable @SerialName("calendar")
data class CalendarTile(
    override val id: String = newId(),
    val calendarIds: List<Long> = emptyList(),
    val calendarKeys: List<String> = emptyList(),
    val app: String = "",
) : Tile()
