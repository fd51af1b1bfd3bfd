/*
 * Tile subtype with serial name "recorder"; a missing id defaults to newId().
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("recorder")
data class RecorderTile(override val id: String = newId()) : Tile()
