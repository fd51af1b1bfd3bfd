package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The recorder's recordings, played in place. */
@Serializable @SerialName("listen")
data class ListenTile(override val id: String = newId()) : Tile()
