package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent

/**
 * Bridge to the companion food log app.
 *
 * Contract: package com.syvefen.readersfood; photograph: the activity action [PHOTOGRAPH] in the
 * app (its camera, then the log).
 */
object ReadersFoodLog {
    private const val PKG = "com.syvefen.readersfood"
    const val PHOTOGRAPH = "com.syvefen.readersfood.action.PHOTOGRAPH"
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun photograph(ctx: Context) = startCompanion(ctx, PKG, Intent(PHOTOGRAPH))
}
