/*
 * Tile subtype serialized under "notes" that holds only an id, random by default.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("notes")
data class NotesTile(
    override val id: String = newId()
) : Tile()
