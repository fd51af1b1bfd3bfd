/*
 * A tile holding only its id, serialized under the "book" type name.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("book")
data class BookTile(override val id: String = newId()) : Tile()
