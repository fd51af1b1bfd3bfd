/*
 * A Tile subtype serialized under the name "clock", holding only an id.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("clock")
data class ClockTile(override val id: String = newId()) : Tile()
