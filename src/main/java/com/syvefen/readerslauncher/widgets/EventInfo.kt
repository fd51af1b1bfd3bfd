/*
 * Holds one calendar event's id, title, time span, all-day flag and optional location as an
 * immutable value.
 */
package com.syvefen.readerslauncher.widgets

data class EventInfo(
    val id: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String?,
)
