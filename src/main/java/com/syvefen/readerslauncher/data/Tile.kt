package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

/**
 * One thing on a home page. Subclasses carry a @SerialName that tags them in stored data.
 */
@Serializable
sealed class Tile {
    abstract val id: String
}
