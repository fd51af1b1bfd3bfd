package com.syvefen.readerslauncher.widgets

import kotlinx.serialization.Serializable

/** One day of the forecast: date label, weather code and low/high. */
@Serializable
data class DayForecast(
    val date: String,
    val code: Int,
    val min: Double,
    val max: Double,
)
