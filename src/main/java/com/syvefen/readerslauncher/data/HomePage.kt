/*
 * Serializable home page record: an id defaulting to newId() and an ordered tile list, empty by
 * default.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

@Serializable
data class HomePage(
    val id: String = newId(),
    val tiles: List<Tile> = emptyList(),
)
