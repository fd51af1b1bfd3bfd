/*
 * Turns coordinates into a Forecast from one of two web services and keeps one shared state flow
 * per place for the tiles to watch. fetch always asks Open-Meteo, while fetchSwiss first looks up
 * a Swiss postal code through the Open-Meteo place search and then asks MeteoSwiss, giving null
 * instead of throwing. cached reads the last good forecast from the "weather" preferences under
 * keyOf, state seeds each flow from that cache, and refresh fills the flow on a background scope.
 * One repo exists per application context, and get replaces it when the application changes.
 */
package com.syvefen.readerslauncher.widgets

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.syvefen.readerslauncher.R
import com.syvefen.readerslauncher.data.Place
import com.syvefen.readerslauncher.net.Http
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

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
    /**
     * ignoreUnknownKeys lets GeoResponse and Forecast decode while skipping the many fields they
     * don't declare.
     */
    val json = Json { ignoreUnknownKeys = true }
    /**
     * Keyed by keyOf. It is only read and written inside state(), which synchronizes on it.
     */
    private val states = HashMap<String, MutableStateFlow<WeatherState>>()
    /**
     * SupervisorJob keeps one failed refresh from cancelling the others, and Dispatchers.IO keeps
     * the network work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Serializable
    data class GeoResponse(val results: List<GeoResult> = emptyList())

    /**
     * The defaults let results without country_code or postcodes decode; fetchSwiss then drops
     * every result that isn't "CH".
     */
    @Serializable
    data class GeoResult(
        val name: String,
        val latitude: Double,
        val longitude: Double,
        @SerialName("country_code") val countryCode: String? = null,
        val postcodes: List<String> = emptyList(),
    )

    fun hasLocationPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun requestLocationPermission(activity: Activity?) {
        if (activity != null && !hasLocationPermission()) {
            // The request code is 1. Nothing is asked when there is no activity or the permission
            // is already granted.
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    /** A fix from the network (or else the GPS) provider; null when both are off or none comes within a minute. */
    suspend fun currentLocation(): Location? {
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // The network provider wins whenever it is enabled; GPS is only tried when the network
        // provider is off, not when the network gives no fix.
        val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            .firstOrNull { lm.isProviderEnabled(it) } ?: return null
        // When no fix arrives within 60_000 ms, or the wait yields null, the provider's last known
        // fix is returned instead, and that may be null too.
        return withTimeoutOrNull(60_000) { lm.awaitCurrentLocation(provider) } ?: lm.getLastKnownLocation(provider)
    }

    /** The town at [lat], [lon], or "Here" when the geocoder knows none. */
    @Suppress("DEPRECATION")
    fun placeName(lat: Double, lon: Double): String =
        runCatching { Geocoder(context).getFromLocation(lat, lon, 1)?.firstOrNull()?.locality }.getOrNull()
            ?: context.getString(R.string.weather_here)

    /** Open-Meteo's forecast: now, five days and their hours in the place's time zone. */
    fun fetch(lat: Double, lon: Double, name: String): Forecast {
        // With timezone=auto, the daily and hourly times come back as local times of the place
        // without an offset, and utc_offset_seconds gives that offset.
        val o = json.parseToJsonElement(
            Http.get(
                "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&timezone=auto&forecast_days=5" +
                    "&current=temperature_2m,weather_code&daily=weather_code,temperature_2m_min,temperature_2m_max" +
                    "&hourly=temperature_2m,precipitation",
            ),
        ).jsonObject
        val current = o.obj("current")
        val daily = o.obj("daily")
        val hourly = o.obj("hourly")
        val codes = daily.numbers("weather_code")
        val min = daily.numbers("temperature_2m_min")
        val max = daily.numbers("temperature_2m_max")
        // The first hourly time is read as local time and shifted by the place's offset. With an
        // offset of 3600, local midnight becomes 23:00 UTC of the previous day, times 1000 for
        // epoch ms.
        val start = LocalDateTime.parse(hourly.getValue("time").jsonArray[0].jsonPrimitive.content)
            .toEpochSecond(ZoneOffset.ofTotalSeconds(o.getValue("utc_offset_seconds").jsonPrimitive.int)) * 1000
        // codes, min and max are indexed by the position in daily.time, so a shorter array throws
        // here. fetch lets every parse error reach its caller.
        return Forecast(
            name,
            System.currentTimeMillis(),
            current.getValue("temperature_2m").jsonPrimitive.double,
            current.getValue("weather_code").jsonPrimitive.int,
            daily.getValue("time").jsonArray.mapIndexed { i, d -> DayForecast(d.jsonPrimitive.content, codes[i].toInt(), min[i], max[i]) },
            Hourly(start, hourly.numbers("temperature_2m"), hourly.numbers("precipitation")),
        )
    }

    /**
     * MeteoSwiss's forecast for a place in Switzerland (its postal code found by the place search),
     * with rain per ten minutes for the next hours; null elsewhere or when it fails.
     */
    fun fetchSwiss(lat: Double, lon: Double, name: String): Forecast? = runCatching {
        // Only a rough box around Switzerland is tried. Because runCatching is inline, this return
        // leaves fetchSwiss itself.
        if (lat !in 45.8..47.9 || lon !in 5.9..10.5) return null
        val url = "https://geocoding-api.open-meteo.com/v1/search?name=${URLEncoder.encode(name, "UTF-8")}&count=10"
        // Of up to ten search hits, the Swiss one nearest by the summed degree differences
        // supplies its first postcode. No Swiss hit, or one with no postcodes, gives null.
        val plz = json.decodeFromString(GeoResponse.serializer(), Http.get(url)).results
            .filter { it.countryCode == "CH" }
            .minByOrNull { abs(it.latitude - lat) + abs(it.longitude - lon) }
            ?.postcodes?.firstOrNull() ?: return null
        // The postcode gets "00" appended: 8001 is sent as 800100.
        val o = json.parseToJsonElement(Http.get("https://app-prod-ws.meteoswiss-app.ch/v1/plzDetail?plz=${plz}00")).jsonObject
        val current = o.obj("currentWeather")
        val graph = o.obj("graph")
        // The start of the ten-minute and hourly series, in epoch ms. It is also the start of
        // Hourly.
        val start = graph.getValue("start").jsonPrimitive.long
        Forecast(
            name,
            System.currentTimeMillis(),
            current.getValue("temperature").jsonPrimitive.double,
            swissCode(current.getValue("icon").jsonPrimitive.int),
            o.getValue("forecast").jsonArray.take(5).map {
                // Only the first five forecast days are kept, the same count that fetch requests.
                val d = it.jsonObject
                DayForecast(
                    d.getValue("dayDate").jsonPrimitive.content,
                    swissCode(d.getValue("iconDay").jsonPrimitive.int),
                    d.getValue("temperatureMin").jsonPrimitive.double,
                    d.getValue("temperatureMax").jsonPrimitive.double,
                )
            },
            Hourly(
                start,
                graph.numbers("temperatureMean1h"),
                WeatherChart.hourlyPrecipitation(
                    start,
                    graph.numbers("precipitation10m"),
                    graph.getValue("startLowResolution").jsonPrimitive.long,
                    graph.getValue("precipitation1h").jsonArray.map { it.jsonPrimitive.doubleOrNull },
                ),
            ),
        )
    }.getOrNull()

    /**
     * The key is "lat,lon", for example "47.37,8.54", or "here" for the current location. Places
     * with equal coordinates share one cache entry and one flow.
     */
    fun keyOf(place: Place?): String = place?.let { "${it.latitude},${it.longitude}" } ?: "here"

    /** The last good forecast of [place], kept by [refreshWeatherState]. */
    fun cached(place: Place?): Forecast? =
        context.getSharedPreferences("weather", Context.MODE_PRIVATE).getString(keyOf(place), null)
            ?.let { json.decodeFromString(Forecast.serializer(), it) }

    /** What the tiles of [place] show: its cached forecast (or Loading) until a refresh lands. */
    fun state(place: Place?): MutableStateFlow<WeatherState> = synchronized(states) {
        // A place's flow is made once and shared by every tile of that place. It starts as the
        // cached forecast, or as Loading when nothing is cached or the cache entry is missing.
        states.getOrPut(keyOf(place)) { MutableStateFlow(cached(place)?.let { WeatherState.Ready(it) } ?: WeatherState.Loading) }
    }

    fun refresh(place: Place?) {
        val state = state(place)
        // refreshWeatherState gets the shared flow and the value it held when the refresh began.
        scope.launch { refreshWeatherState(place, state, state.value) }
    }

    companion object {
        @Volatile private var instance: WeatherRepo? = null

        /** The repo of this application (a new application, as in each test, gets its own). */
        fun get(context: Context): WeatherRepo = synchronized(this) {
            // The repo is reused only while its context is the very same application context
            // object; any other application gets a new repo, which then replaces the stored one.
            instance?.takeIf { it.context === context.applicationContext }
                ?: WeatherRepo(context.applicationContext).also { instance = it }
        }
    }
}

/**
 * getValue throws when the key is absent, so a missing section fails the whole fetch.
 */
private fun JsonObject.obj(key: String) = getValue(key).jsonObject

/**
 * null entries become 0.0, so a gap in the series counts as zero degrees or zero rain.
 */
private fun JsonObject.numbers(key: String) = getValue(key).jsonArray.map { it.jsonPrimitive.doubleOrNull ?: 0.0 }

/** A MeteoSwiss weather symbol (night ones are 100 more) as the WMO code of the same sky. */
private fun swissCode(icon: Int): Int = when (icon % 100) {
    1 -> 0
    2, 3, 26 -> 2
    4, 5, 27 -> 3
    28 -> 45
    8, 11, 16, 19, 22, 30, 34 -> 71
    // The listed symbols are matched before the 6..33 range, so 8 maps to 71 rather than 61, and a
    // night 108 gives 8 after % 100 and then 71.
    12, 13, 23, 24, 25 -> 95
    in 6..33 -> 61
    else -> 3
}
