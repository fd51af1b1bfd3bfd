package com.syvefen.readerslauncher.widgets

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.widget.Toast
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.CalendarTile
import java.util.TimeZone

/** A calendar of the device. */
data class CalendarInfo(val id: Long, val name: String, val account: String)

/** The device's calendar provider. */
object CalendarSource {
    private const val DAY = 86_400_000L

    fun hasPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    fun calendars(ctx: Context): List<CalendarInfo> {
        if (!hasPermission(ctx)) return emptyList()
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME)
        val out = ArrayList<CalendarInfo>()
        ctx.contentResolver.query(Calendars.CONTENT_URI, projection, null, null, "${Calendars.ACCOUNT_NAME}, ${Calendars.CALENDAR_DISPLAY_NAME}")?.use { c ->
            while (c.moveToNext()) out += CalendarInfo(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty())
        }
        return out
    }

    /** The next [limit] instances of the calendars [ids] not yet over, within 30 days, by begin. */
    fun upcoming(ctx: Context, ids: List<Long>, limit: Int = 20): List<EventInfo> {
        if (!hasPermission(ctx) || ids.isEmpty()) return emptyList()
        val now = System.currentTimeMillis()
        // From a day back: an all-day instance is kept in UTC days and may still run here.
        val uri = ContentUris.appendId(ContentUris.appendId(Instances.CONTENT_URI.buildUpon(), now - DAY), now + 30 * DAY).build()
        val projection = arrayOf(
            Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_LOCATION,
        )
        val selection = "${Instances.CALENDAR_ID} IN (${ids.joinToString(",") { "?" }})"
        val out = ArrayList<EventInfo>()
        ctx.contentResolver.query(uri, projection, selection, ids.map { it.toString() }.toTypedArray(), "${Instances.BEGIN} ASC")?.use { c ->
            while (out.size < limit && c.moveToNext()) {
                val allDay = c.getInt(4) != 0
                // An all-day instance begins and ends at UTC midnights: here, at local midnights.
                fun local(t: Long) = if (allDay) t - TimeZone.getDefault().getOffset(t) else t
                val title = c.getString(1)?.takeIf { it.isNotBlank() } ?: ctx.getString(R.string.calendar_untitled)
                val e = EventInfo(c.getLong(0), title, local(c.getLong(2)), local(c.getLong(3)), allDay, c.getString(5))
                if (e.end > now) out += e
            }
        }
        return out
    }

    fun open(ctx: Context, e: EventInfo, app: String) = start(
        ctx, app,
        eventView(e.id).putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.begin).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.end),
    )

    /** The app [app], or the default calendar app at today. */
    fun openApp(ctx: Context, app: String) = start(
        ctx, "",
        if (app.isNotEmpty()) ctx.packageManager.getLaunchIntentForPackage(app)
        else Intent(Intent.ACTION_VIEW, ContentUris.appendId(CalendarContract.CONTENT_URI.buildUpon().appendPath("time"), System.currentTimeMillis()).build()),
    )

    fun newEvent(ctx: Context, app: String) = start(ctx, app, Intent(Intent.ACTION_INSERT, Events.CONTENT_URI))

    /** Apps that open calendar events, as (package, label). */
    fun calendarApps(ctx: Context): List<Pair<String, String>> {
        val pm = ctx.packageManager
        return pm.queryIntentActivities(eventView(0), PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .distinctBy { it.first }.sortedBy { it.second.lowercase() }
    }

    /** The package that opens events when none is chosen, if it is one of [calendarApps]; else "". */
    fun defaultApp(ctx: Context): String {
        val pkg = ctx.packageManager.resolveActivity(eventView(0), PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        return calendarApps(ctx).firstOrNull { it.first == pkg }?.first ?: ""
    }

    private fun eventView(id: Long) =
        Intent(Intent.ACTION_VIEW).setDataAndType(ContentUris.withAppendedId(Events.CONTENT_URI, id), "vnd.android.cursor.item/event")

    /** Starts [intent] in a task of its own, in the app [app] when set; a toast says so when nothing opens it. */
    private fun start(ctx: Context, app: String, intent: Intent?) {
        runCatching {
            if (app.isNotEmpty()) intent!!.setPackage(app)
            ctx.startActivity(intent!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { Toast.makeText(ctx, R.string.app_not_found, Toast.LENGTH_SHORT).show() }
    }
}

object CalendarSetup {
    /** [tile] with its calendar keys bound to this device's calendar ids. */
    suspend fun fixTile(ctx: Context, tile: CalendarTile): CalendarTile = resolveFixedTile(ctx, tile) as CalendarTile
}
