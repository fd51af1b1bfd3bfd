package com.syvefen.readerslauncher.widgets

import android.content.Context

/** Bridge to the dictionary app's word of the day. */
object Littre {
    fun isInstalled(ctx: Context): Boolean = false
    fun today(ctx: Context): WordOfDay? = null
    fun open(ctx: Context) {}
}
