/*
 * Tile subtype serialized under "night" that holds only an id, random by default.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("night")
data class NightTile(
    override val id: String = newId()
) : Tile()
