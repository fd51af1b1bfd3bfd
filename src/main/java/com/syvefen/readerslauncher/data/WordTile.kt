/*
 * Declares a tile variant that serializes under the "word" name and carries only its id.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("word")
data class WordTile(override val id: String = newId()) : Tile()
