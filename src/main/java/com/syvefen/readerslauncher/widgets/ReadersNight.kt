package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri

/** Bridge to the companion night filter app. */
object ReadersNight {
    val URI: Uri = Uri.parse("content://com.syvefen.readersnight.launcher/state")
    data class State(val on: Boolean, val allowed: Boolean, val canDim: Boolean, val dim: Int)
    fun isInstalled(ctx: Context): Boolean = false
    fun state(ctx: Context): State? = null
    fun open(ctx: Context) {}
    fun toggle(ctx: Context): Boolean = false
    fun cycleDim(ctx: Context): Boolean = false
}
