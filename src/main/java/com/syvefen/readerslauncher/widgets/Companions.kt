package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

// What the companion bridges share: the install check, starting the app, reading its provider.

/** True when [pkg] is installed. */
internal fun companionInstalled(ctx: Context, pkg: String): Boolean =
    runCatching { ctx.packageManager.getPackageInfo(pkg, 0) }.isSuccess

/**
 * Starts [intent] in [pkg] (no intent: the app itself); a missing app opens its store page. An
 * app that refuses is left alone.
 */
internal fun startCompanion(ctx: Context, pkg: String, intent: Intent? = null) {
    val i = if (!companionInstalled(ctx, pkg)) Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        else intent?.setPackage(pkg) ?: ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return
    runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** Each row of [uri] (columns [cols], read by index) made by [row]; a missing or failing app gives none. */
internal fun <T> companionRows(
    ctx: Context, uri: Uri, cols: Array<String>, selection: String? = null, args: Array<String>? = null,
    row: (Cursor) -> T,
): List<T> = runCatching {
    ctx.contentResolver.query(uri, cols, selection, args, null)?.use { c ->
        List(c.count) { c.moveToPosition(it); row(c) }
    }
}.getOrNull().orEmpty()

/** Calls [method] of the provider behind [uri]; null when the app is missing or fails. */
internal fun companionCall(ctx: Context, uri: Uri, method: String, arg: String? = null): Bundle? =
    runCatching { ctx.contentResolver.call(uri, method, arg, null) }.getOrNull()
