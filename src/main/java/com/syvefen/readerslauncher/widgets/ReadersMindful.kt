package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** Bridge to the companion mindful bell app. */
object ReadersMindful {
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
    fun isInstalled(ctx: Context): Boolean = false
    fun state(ctx: Context): State? = null
    fun open(ctx: Context) {}
    fun startInterval(ctx: Context, minutes: Int) {}
    fun stopInterval(ctx: Context) {}
    fun startPeriod(ctx: Context, minutes: Int) {}
    fun stopPeriod(ctx: Context) {}
}
