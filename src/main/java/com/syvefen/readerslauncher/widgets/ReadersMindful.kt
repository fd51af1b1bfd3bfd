package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/**
 * Bridge to the companion mindful bell app.
 *
 * Contract: package com.syvefen.readersmindful; [URI] gives one row: interval_running (0/1),
 * interval_min, next_bell_at (epoch ms), rang (bells so far), period_running (0/1), period_min,
 * period_started_at, period_ends_at (epoch ms). Calls on [URI]: start_interval and start_period
 * (arg: the minutes), stop_interval, stop_period. Open: the app.
 */
object ReadersMindful {
    private const val PKG = "com.syvefen.readersmindful"
    val URI: Uri = Uri.parse("content://com.syvefen.readersmindful.launcher/state")
    data class State(
        val intervalRunning: Boolean,
        val intervalMin: Int,
        val nextBellAt: Long,
        val rang: Int,
        val periodRunning: Boolean,
        val periodMin: Int,
        val periodStartedAt: Long,
        val periodEndsAt: Long,
    )
    private val COLS = arrayOf("interval_running", "interval_min", "next_bell_at", "rang",
        "period_running", "period_min", "period_started_at", "period_ends_at")
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun state(ctx: Context): State? = companionRows(ctx, URI, COLS) {
        State(it.getInt(0) != 0, it.getInt(1), it.getLong(2), it.getInt(3),
            it.getInt(4) != 0, it.getInt(5), it.getLong(6), it.getLong(7))
    }.firstOrNull()
    fun open(ctx: Context) = startCompanion(ctx, PKG)
    fun startInterval(ctx: Context, minutes: Int) { companionCall(ctx, URI, "start_interval", minutes.toString()) }
    fun stopInterval(ctx: Context) { companionCall(ctx, URI, "stop_interval") }
    fun startPeriod(ctx: Context, minutes: Int) { companionCall(ctx, URI, "start_period", minutes.toString()) }
    fun stopPeriod(ctx: Context) { companionCall(ctx, URI, "stop_period") }
}
