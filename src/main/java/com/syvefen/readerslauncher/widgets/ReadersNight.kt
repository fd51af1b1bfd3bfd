package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/**
 * Bridge to the companion night filter app.
 *
 * Contract: package com.syvefen.readersnight; [URI] gives one row: on, allowed (may draw the
 * filter), can_dim (0/1), dim (percent). Calls on [URI]: toggle, cycle_dim (to the app's next
 * level); each answers the boolean ok, false when the app may not act. Open: the app.
 */
object ReadersNight {
    private const val PKG = "com.syvefen.readersnight"
    val URI: Uri = Uri.parse("content://com.syvefen.readersnight.launcher/state")
    data class State(val on: Boolean, val allowed: Boolean, val canDim: Boolean, val dim: Int)
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun state(ctx: Context): State? = companionRows(ctx, URI, arrayOf("on", "allowed", "can_dim", "dim")) {
        State(it.getInt(0) != 0, it.getInt(1) != 0, it.getInt(2) != 0, it.getInt(3))
    }.firstOrNull()
    fun open(ctx: Context) = startCompanion(ctx, PKG)
    fun toggle(ctx: Context): Boolean = companionCall(ctx, URI, "toggle")?.getBoolean("ok") == true
    fun cycleDim(ctx: Context): Boolean = companionCall(ctx, URI, "cycle_dim")?.getBoolean("ok") == true
}
