/*
 * A tile with no fields beyond its id, serialized under the "attention" type name.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable @SerialName("attention")
data class AttentionTile(override val id: String = newId()) : Tile()
