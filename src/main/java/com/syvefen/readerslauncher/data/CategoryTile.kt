package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A named group of apps; a tap lists them. */
@Serializable @SerialName("category")
data class CategoryTile(
    override val id: String = newId(),
    val name: String,
    val apps: List<AppRef> = emptyList(),
) : Tile()
