/*
 * A serializable named place, with its latitude and longitude coordinates.
 */
package com.syvefen.readerslauncher.data

import kotlinx.serialization.Serializable

@Serializable
data class Place(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)
