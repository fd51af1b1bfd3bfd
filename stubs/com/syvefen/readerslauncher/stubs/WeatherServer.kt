/*
 * Stand-in: the weather web services (Open-Meteo's place search and forecast, MeteoSwiss's forecast
 * by postal code) as a small HTTP server on 127.0.0.1. net.Http sends https://host/path?q to
 * <base>/host/path?q once the system property readerslauncher.http.base points here. The answers are
 * computed from the request: a small city table for the search; temperature and rain made from the
 * coordinates and the hour for the forecasts.
 */
package com.syvefen.readerslauncher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serves the weather endpoints from a local HttpServer. start binds a free port only once and
 * publishes it in readerslauncher.http.base. reply turns each query into a map and hands it to
 * search, forecast or swiss. It then writes back the status and JSON they return, or 400 with the
 * exception text when one throws.
 */
object WeatherServer {
    class City(val name: String, val latitude: Double, val longitude: Double, val country: String, val plz: Int? = null)

    val cities = listOf(
        City("Paris", 48.8566, 2.3522, "FR"),
        City("Oslo", 59.9139, 10.7522, "NO"),
        City("Montréal", 45.5017, -73.5673, "CA"),
        City("Zürich", 47.3769, 8.5417, "CH", 8001),
        City("Bern", 46.948, 7.4474, "CH", 3011),
    )

    private var server: HttpServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/geocoding-api.open-meteo.com/v1/search") { ex -> reply(ex) { search(it) } }
        s.createContext("/api.open-meteo.com/v1/forecast") { ex -> reply(ex) { forecast(it) } }
        s.createContext("/app-prod-ws.meteoswiss-app.ch/v1/plzDetail") { ex -> reply(ex) { swiss(it) } }
        s.start()
        server = s
        System.setProperty("readerslauncher.http.base", "http://127.0.0.1:${s.address.port}")
    }

    /** Degrees C at [hours] since the epoch: colder far from the equator, warmest mid-afternoon. */
    fun temperature(lat: Double, lon: Double, hours: Double, offsetHours: Int): Double {
        val local = hours + offsetHours
        return round1(26 - 0.45 * abs(lat) + 5 * sin(2 * PI * (local % 24 - 9) / 24) + 3 * sin(local / 24 + lon))
    }

    /** Millimetres of rain per hour at [hours] since the epoch: showers that come and go with the place. */
    fun rain(lat: Double, lon: Double, hours: Double): Double = round1(max(0.0, sin((hours + lat * 7 + lon * 3) / 5)) * 2.4 - 0.3).coerceAtLeast(0.0)

    /** The WMO code of an hour: thunder, snow or rain when it rains, else sun, some cloud, cloud or fog. */
    private fun code(lat: Double, lon: Double, hours: Double, offsetHours: Int): Int {
        val mm = rain(lat, lon, hours)
        val cold = temperature(lat, lon, hours, offsetHours) < 1
        return when {
            mm > 2.0 -> if (cold) 75 else 95
            mm > 0 -> if (cold) 71 else 61
            else -> listOf(0, 2, 3, 45)[floor(abs(lat + lon + hours / 7)).toInt() % 4]
        }
    }

    private fun search(q: Map<String, String>): Pair<Int, JsonElement> {
        val name = plain(q["name"].orEmpty())
        // Only the five cities above are searched, by a prefix match that ignores case and
        // accents, unlike Open-Meteo's worldwide place database.
        val found = cities.filter { plain(it.name).startsWith(name) && name.isNotEmpty() }.take(q["count"]?.toInt() ?: 10)
        return 200 to buildJsonObject {
            if (found.isNotEmpty()) put("results", JsonArray(found.map { c ->
                buildJsonObject {
                    put("name", c.name); put("latitude", c.latitude); put("longitude", c.longitude); put("country_code", c.country)
                    if (c.plz != null) put("postcodes", JsonArray(listOf(JsonPrimitive(c.plz.toString()))))
                }
            }))
            // This is a fixed value, whereas Open-Meteo reports the time the request actually
            // took.
            put("generationtime_ms", 0.1)
        }
    }

    private fun forecast(q: Map<String, String>): Pair<Int, JsonElement> {
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        if (lat !in -90.0..90.0) return 400 to buildJsonObject { put("error", true); put("reason", "Latitude must be in range of -90 to 90°.") }
        // With timezone=auto, Open-Meteo uses the place's real time zone. Here the offset is only
        // the longitude divided by 15 and rounded, with no daylight saving, so Paris at 2.3522
        // gets 0.
        val offset = if (q["timezone"] == "auto") (lon / 15).roundToInt() else 0
        val days = q["forecast_days"]?.toInt() ?: 7
        val zone = ZoneOffset.ofHours(offset)
        val nowHour = floor(System.currentTimeMillis() / 3_600_000.0)
        val today = Instant.now().atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toEpochSecond() / 3600.0
        val hours = (0 until days * 24).map { start + it }
        val time = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        fun hourText(h: Double) = Instant.ofEpochSecond((h * 3600).toLong()).atZone(zone).format(time)
        val temps = hours.map { temperature(lat, lon, it, offset) }
        val codes = hours.map { code(lat, lon, it, offset) }
        return 200 to buildJsonObject {
            put("latitude", lat); put("longitude", lon); put("utc_offset_seconds", offset * 3600)
            put("current", buildJsonObject {
                put("time", hourText(nowHour)); put("temperature_2m", temperature(lat, lon, nowHour, offset)); put("weather_code", code(lat, lon, nowHour, offset))
            })
            put("hourly", buildJsonObject {
                put("time", JsonArray(hours.map { JsonPrimitive(hourText(it)) }))
                put("temperature_2m", numbers(temps))
                put("precipitation", numbers(hours.map { rain(lat, lon, it) }))
            })
            put("daily", buildJsonObject {
                put("time", JsonArray((0 until days).map { JsonPrimitive(today.plusDays(it.toLong()).toString()) }))
                put("weather_code", numbers((0 until days).map { d -> codes.subList(d * 24, d * 24 + 24).max() }))
                put("temperature_2m_min", numbers((0 until days).map { d -> temps.subList(d * 24, d * 24 + 24).min() }))
                put("temperature_2m_max", numbers((0 until days).map { d -> temps.subList(d * 24, d * 24 + 24).max() }))
            })
        }
    }

    /** MeteoSwiss's forecast for a postal code (given as plz * 100): its symbols, rain per ten minutes for 48 h, then per hour. */
    private fun swiss(q: Map<String, String>): Pair<Int, JsonElement> {
        val c = cities.firstOrNull { it.plz != null && it.plz * 100 == q["plz"]?.toIntOrNull() }
            ?: return 404 to buildJsonObject { put("error", "unknown plz") }
        val lat = c.latitude
        val lon = c.longitude
        val zone = ZoneId.of("Europe/Zurich")
        val offset = zone.rules.getOffset(Instant.now()).totalSeconds / 3600
        val today = LocalDate.now(zone)
        val start = today.atStartOfDay(zone).toEpochSecond() / 3600.0
        val nowHour = floor(System.currentTimeMillis() / 3_600_000.0)
        fun symbol(code: Int) = when (code) { 0 -> 1; 2 -> 3; 3 -> 5; 45 -> 28; 61 -> 17; 71, 75 -> 19; else -> 24 }
        return 200 to buildJsonObject {
            put("currentWeather", buildJsonObject {
                put("time", (nowHour * 3_600_000).toLong()); put("icon", symbol(code(lat, lon, nowHour, offset)))
                put("temperature", temperature(lat, lon, nowHour, offset))
            })
            put("forecast", JsonArray((0 until 6).map { d ->
                val hs = (0 until 24).map { start + d * 24 + it }
                buildJsonObject {
                    put("dayDate", today.plusDays(d.toLong()).toString())
                    put("iconDay", symbol(hs.maxOf { code(lat, lon, it, offset) }))
                    put("temperatureMin", hs.minOf { temperature(lat, lon, it, offset) })
                    put("temperatureMax", hs.maxOf { temperature(lat, lon, it, offset) })
                }
            }))
            put("graph", buildJsonObject {
                put("start", (start * 3_600_000).toLong())
                put("startLowResolution", ((start + 48) * 3_600_000).toLong())
                put("precipitation10m", numbers((0 until 48 * 6).map { round1(rain(lat, lon, start + it / 6.0) / 6) }))
                put("precipitation1h", numbers((48 until 6 * 24).map { rain(lat, lon, start + it) }))
                put("temperatureMean1h", numbers((0 until 6 * 24).map { temperature(lat, lon, start + it, offset) }))
            })
        }
    }

    private fun reply(ex: HttpExchange, answer: (Map<String, String>) -> Pair<Int, JsonElement>) {
        val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, body) = runCatching { answer(q) }.getOrElse { 400 to JsonPrimitive(it.toString()) }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun numbers(values: List<Number>) = JsonArray(values.map { JsonPrimitive(it) })

    private fun round1(x: Double) = (x * 10).roundToInt() / 10.0

    /** Lower case without accents, as the search matches names. */
    private fun plain(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
}
