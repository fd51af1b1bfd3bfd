package com.syvefen.readerslauncher.widgets

import android.content.Context

/** Bridge to the companion food log app. */
object ReadersFoodLog {
    fun isInstalled(ctx: Context): Boolean = false
    fun photograph(ctx: Context) {}
}
