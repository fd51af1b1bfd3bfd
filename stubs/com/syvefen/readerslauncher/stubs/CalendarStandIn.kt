/*
 * Stand-in: the device's calendar provider (authority com.android.calendar). It keeps calendars
 * and events in an in-memory SQLite database and serves what CalendarSource reads: the calendars
 * table, and the instances overlapping a time range (instances/when/<begin>/<end>) with the
 * instance columns, filtered by the caller's selection and its values as parameters.
 */
package com.syvefen.readerslauncher.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class CalendarStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT)")
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER," +
                " allDay INTEGER DEFAULT 0, eventLocation TEXT)"
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
        val cols = projection?.joinToString() ?: "*"
        val where = selection ?: "1"
        val order = sortOrder?.let { " ORDER BY $it" } ?: ""
        return when (uri.pathSegments.first()) {
            "calendars" -> db.rawQuery("SELECT $cols FROM calendars WHERE $where$order", args)
            // An instance per event here (no repeats), when it overlaps [begin, end].
            "instances" -> db.rawQuery(
                "SELECT $cols FROM (SELECT _id AS event_id, calendar_id, title, dtstart AS begin, dtend AS end, allDay," +
                    " eventLocation FROM events WHERE dtstart <= ? AND dtend >= ?) WHERE $where$order",
                arrayOf(uri.pathSegments[3], uri.pathSegments[2]) + args.orEmpty(),
            )
            else -> null
        }
    }

    /** Adds a row to `calendars` or `events`, with the columns of CalendarContract. */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(uri.pathSegments.first(), null, values))

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0

    companion object {
        fun addCalendar(ctx: Context, account: String, name: String): Long = ContentUris.parseId(
            ctx.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
                put(Calendars.ACCOUNT_NAME, account); put(Calendars.CALENDAR_DISPLAY_NAME, name)
            })!!
        )

        fun addEvent(ctx: Context, calendar: Long, title: String, begin: Long, end: Long, allDay: Boolean = false, location: String? = null): Long =
            ContentUris.parseId(
                ctx.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
                    put(Events.CALENDAR_ID, calendar); put(Events.TITLE, title); put(Events.DTSTART, begin); put(Events.DTEND, end)
                    put(Events.ALL_DAY, if (allDay) 1 else 0); put(Events.EVENT_LOCATION, location)
                })!!
            )
    }
}
