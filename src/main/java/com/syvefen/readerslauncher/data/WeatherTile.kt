package com.syvefen.readerslauncher.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Weather for a fixed [place].
 *
 *  - [fahrenheit] — temperature unit (°C by default, °F when true).
 *  - [fiveDays] — show the 5-day forecast.
 *  - [chart] — draw the forecast as a chart.
 */
@Serializable
@SerialName("weather")
data class WeatherTile(
    override val id: String = newId(),
    val place: Place? = null,
    val fahrenheit: Boolean = false,
    val fiveDays: Boolean = false,
    val chart: Boolean = false,
) : Tile()
