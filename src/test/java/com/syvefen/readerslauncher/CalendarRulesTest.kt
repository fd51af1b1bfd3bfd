package com.syvefen.readerslauncher

import com.syvefen.readerslauncher.backup.LauncherBackup
import com.syvefen.readerslauncher.widgets.AgendaPick
import com.syvefen.readerslauncher.widgets.EventInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CalendarRulesTest {
    private val m = 60_000L
    private fun e(id: Long, begin: Long, end: Long, allDay: Boolean = false) = EventInfo(id, "e$id", begin, end, allDay, null)

    @Test
    fun lineAndNextChangePickWhatToShow() {
        val now = 1_000 * m
        val over = e(1, now - 90 * m, now)
        val allDay = e(2, now - 600 * m, now + 800 * m, allDay = true)
        val soon = e(3, now + 50 * m, now + 80 * m)
        val running = e(4, now - 10 * m, now + 20 * m)
        val later = e(5, now + 120 * m, now + 130 * m)
        val tomorrow = e(6, now + 900 * m, now + 2000 * m, allDay = true)
        assertEquals(running, AgendaPick.line(listOf(over, allDay, soon, running, later), now))
        assertEquals(soon, AgendaPick.line(listOf(over, allDay, soon, later), now))
        assertEquals(allDay, AgendaPick.line(listOf(later, allDay), now))
        assertEquals(later, AgendaPick.line(listOf(tomorrow, later), now))
        assertNull(AgendaPick.line(listOf(over), now))

        assertEquals(now + 20 * m, AgendaPick.nextChange(listOf(running, soon, later), now))
        assertEquals(now + 60 * m, AgendaPick.nextChange(listOf(later), now))
        assertNull(AgendaPick.nextChange(listOf(over), now))
    }

    @Test
    fun matchCalendarsPrefersAccountAndNameThenName() {
        val here = listOf(Triple(1L, "old@x", "Home"), Triple(2L, "me@x", "Home"), Triple(3L, "me@x", "Work"))
        assertEquals(listOf(2L, 3L), LauncherBackup.matchCalendars(listOf("me@x\u0000Home", "gone@y\u0000Work", "me@x\u0000Clubs"), here))
        assertEquals(listOf(1L), LauncherBackup.matchCalendars(listOf("new@z\u0000Home", "old@x\u0000Home"), here))
    }
}
