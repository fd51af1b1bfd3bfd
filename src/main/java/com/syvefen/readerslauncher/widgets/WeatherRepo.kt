package com.syvefen.readerslauncher.widgets

import android.app.Activity
import android.content.Context
import android.location.Location
import com.syvefen.readerslauncher.data.Place
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Hourly values from [start] (epoch ms), one per hour. */
@Serializable
data class Hourly(val start: Long, val temperature: List<Double>, val precipitation: List<Double>)

/** A forecast for one place. */
@Serializable
data class Forecast(
    val place: String,
    val fetchedAt: Long,
    val temperature: Double,
    val code: Int,
    val days: List<DayForecast>,
    val hourly: Hourly? = null,
)

/** Forecasts from the web, the device's location, and a cache per place. */
class WeatherRepo private constructor(val context: Context) {
    val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class GeoResponse(val results: List<GeoResult> = emptyList())

    @Serializable
    data class GeoResult(val name: String, val latitude: Double, val longitude: Double)

    fun hasLocationPermission(): Boolean = false

    fun requestLocationPermission(activity: Activity?) {}

    suspend fun currentLocation(): Location? = null

    fun placeName(lat: Double, lon: Double): String = ""

    fun fetch(lat: Double, lon: Double, name: String): Forecast = throw java.io.IOException("offline")

    fun fetchSwiss(lat: Double, lon: Double, name: String): Forecast? = null

    fun keyOf(place: Place?): String = place?.let { "${it.latitude},${it.longitude}" } ?: "here"

    companion object {
        @Volatile private var instance: WeatherRepo? = null

        fun get(context: Context): WeatherRepo =
            instance ?: synchronized(this) { instance ?: WeatherRepo(context.applicationContext).also { instance = it } }
    }
}
