package com.syvefen.readerslauncher.widgets

object AgendaPick {
    const val LEAD = 60 * 60_000L  // one hour

    /** the event to show at [now]: timed in progress, timed starting within [LEAD], all-day in progress, else the earliest unfinished one */
    fun line(items: List<EventInfo>, now: Long): EventInfo? {
        // Events ending at or before now are dropped. Ties on begin put all-day events first,
        // since false sorts before true.
        val live = items.filter { it.end > now }.sortedWith(compareBy({ it.begin }, { !it.allDay }))
        live.filter { !it.allDay }.firstOrNull { it.begin <= now }?.let { return it }   // in progress
        // up next: timed only, and only if it starts within LEAD
        live.filter { !it.allDay }.firstOrNull { it.begin > now }
            ?.takeIf { it.begin - now <= LEAD }?.let { return it }
        // Reached only when no timed event is in progress or starts within the hour.
        live.firstOrNull { it.allDay && it.begin <= now }?.let { return it }  // all-day in progress
        return live.firstOrNull()  // nothing soon: earliest unfinished event, else null
    }

    /** next time after [now] at which line() can change, or null */
    fun nextChange(items: List<EventInfo>, now: Long): Long? =
        items.flatMap { listOf(it.begin - LEAD, it.begin, it.end) }.filter { it > now }.minOrNull()
}
