package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A tile that points at an app.
@SerialName("app")
@Serializable
data class AppTile(
    override val id: String = newId(),
    // The app this tile opens.
    val app: AppRef,
) : Tile()
