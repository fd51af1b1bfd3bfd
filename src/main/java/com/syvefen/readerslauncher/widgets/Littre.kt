package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.net.Uri
import java.time.LocalDate

/**
 * Bridge to the dictionary app's word of the day.
 *
 * Contract: package org.example.littre; content://org.example.littre.provider/word_of_day gives
 * the columns word, nature (may be null), text, selected by "day = ?" with the ISO date
 * (2024-05-01). Open: the app.
 */
object Littre {
    private const val PKG = "org.example.littre"
    private val URI: Uri = Uri.parse("content://org.example.littre.provider/word_of_day")
    fun isInstalled(ctx: Context): Boolean = companionInstalled(ctx, PKG)
    fun today(ctx: Context): WordOfDay? =
        companionRows(ctx, URI, arrayOf("word", "nature", "text"), "day = ?", arrayOf(LocalDate.now().toString())) {
            WordOfDay(it.getString(0), it.getString(1), it.getString(2))
        }.firstOrNull()
    fun open(ctx: Context) = startCompanion(ctx, PKG)
}
