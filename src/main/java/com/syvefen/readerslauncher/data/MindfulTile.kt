/*
 * Tile subtype holding a mode string and two integer settings, all with defaults.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "mindful" serial name identifies this subtype when tiles are serialized polymorphically.
 */
@Serializable
@SerialName("mindful")
data class MindfulTile(
    override val id: String = newId(),
    val mode: String = "both",
    val intervalMin: Int = 10,
    val durationMin: Int = 20
) : Tile()
