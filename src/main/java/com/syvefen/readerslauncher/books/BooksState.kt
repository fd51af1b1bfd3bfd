package com.syvefen.readerslauncher.books

import kotlinx.serialization.Serializable

/**
 * Serializable model: two book slots plus two app slots. A null entry means empty.
 */
@Serializable
data class BooksState(
    val slots: List<BookSlot?> = listOf(null, null),
    val apps: List<SlotApp?> = listOf(null, null)
)
