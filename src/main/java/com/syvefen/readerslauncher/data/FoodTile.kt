/*
 * A Tile subtype serialized under the name "food", holding only an id.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("food")
data class FoodTile(override val id: String = newId()) : Tile()
