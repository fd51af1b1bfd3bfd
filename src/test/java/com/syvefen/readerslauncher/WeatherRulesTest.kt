/*
 * Tests the weather code with StandIns.install() run in init. It covers how refreshWeatherState
 * moves a state flow between NoLocation, Offline and Ready, the per-place cache behind
 * WeatherRepo, the Swiss source's ten-minute rain, and the pure chart and icon functions of
 * WeatherChart and wmoIcon. Location comes from Robolectric's LocationManager shadow, with
 * providers switched on and off step by step.
 */
package com.syvefen.readerslauncher

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.syvefen.readerslauncher.data.Place
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.widgets.Forecast
import com.syvefen.readerslauncher.widgets.Hourly
import com.syvefen.readerslauncher.widgets.WeatherChart
import com.syvefen.readerslauncher.widgets.WeatherRepo
import com.syvefen.readerslauncher.widgets.WeatherState
import com.syvefen.readerslauncher.widgets.refreshWeatherState
import com.syvefen.readerslauncher.widgets.wmoIcon
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    init {
        StandIns.install()
    }

    /**
     * The repo keeps each place's last good forecast, which the cache test reads back.
     */
    private val repo = WeatherRepo.get(TestHost.app)
    private val paris = Place("Paris", 48.8566, 2.3522)
    private val oslo = Place("Oslo", 59.9139, 10.7522)

    /** The service refuses a latitude past the pole. */
    private val nowhere = Place("Nowhere", 95.0, 0.0)
    /**
     * A Ready state used to check when a refresh keeps what is already on screen.
     */
    private val old = WeatherState.Ready(Forecast("Old", 0, 1.0, 3, emptyList()))

    /**
     * Runs one refresh, where null asks for the current location, and returns the flow's value
     * afterwards. current is both the flow's starting value and the state the rules compare
     * against.
     */
    private fun after(place: Place?, current: WeatherState): WeatherState = runBlocking {
        val state = MutableStateFlow(current)
        repo.refreshWeatherState(place, state, current)
        state.value
    }

    @Test
    fun refreshGoesToNoLocationOfflineOrReadyAsTheRulesSay() {
        // Without the permission the current location gives NoLocation, even over a forecast.
        assertEquals(WeatherState.NoLocation, after(null, old))
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(TestHost.app.getSystemService(LocationManager::class.java))
        // With both providers off there is no fix, even with the permission.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // No fix: NoLocation, but a forecast on screen stays.
        assertEquals(WeatherState.NoLocation, after(null, WeatherState.Loading))
        assertEquals(old, after(null, old))
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Time and elapsed realtime are set so the simulated Location is complete.
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = oslo.latitude; longitude = oslo.longitude
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val here = (after(null, old) as WeatherState.Ready).forecast
        // A forecast for the current location is labelled "Here" instead of by place name, and has
        // five days.
        assertEquals("Here", here.place)
        assertEquals(5, here.days.size)
        // A failed fetch shows Offline, but never over a forecast.
        assertEquals(WeatherState.Offline, after(nowhere, WeatherState.Loading))
        assertEquals(old, after(nowhere, old))
    }

    @Test
    fun theLastGoodForecastIsKeptPerPlaceAndShownFirst() {
        val f = (after(paris, WeatherState.Loading) as WeatherState.Ready).forecast
        assertEquals("Paris", f.place)
        // A failed fetch leaves Paris's cached forecast in place and caches nothing for the
        // failing place.
        assertEquals(WeatherState.Offline, after(nowhere, WeatherState.Offline))
        assertEquals(f.temperature, repo.cached(paris)!!.temperature, 0.0)
        assertNull(repo.cached(nowhere))
        // null stands for the current location, which has no cache entry here.
        assertNull(repo.cached(null))
        // A tile starts on its place's cached forecast while the refresh runs; another place loads.
        assertEquals("Paris", (repo.state(paris).value as WeatherState.Ready).forecast.place)
        assertEquals(WeatherState.Loading, repo.state(oslo).value)
    }

    @Test
    fun aSwissPlaceTakesMeteoSwissWithItsTenMinuteRain() {
        val f = (after(Place("Zürich", 47.3769, 8.5417), WeatherState.Loading) as WeatherState.Ready).forecast
        // Two days of ten-minute rain summed per hour, then its hourly rain: six days of hours (Open-Meteo gives five).
        assertEquals(144, f.hourly!!.precipitation.size)
        assertEquals(5, f.days.size)
    }

    @Test
    fun chartLayoutAndScales() {
        // precipitationScale rounds up to the smallest step that holds the value, from 1, 5, 20,
        // 30, 50 and 300. So 0.2 gives 1, 4 gives 5, 30 stays 30 and 31 gives 50.
        assertEquals(listOf(1.0, 1.0, 5.0, 20.0, 30.0, 50.0, 300.0), listOf(0.2, 1.0, 4.0, 12.0, 30.0, 31.0, 250.0).map { WeatherChart.precipitationScale(it) })
        // Nine ten-minute values of 0.5 from time 0 fill hour 0 with six of them (3.0) and hour 1
        // with three (1.5). The hourly list starts at 7_200_000 ms, which is hour 2, and gives
        // 1.0, then null read as 0.0, then 7.0.
        assertEquals(listOf(3.0, 1.5, 1.0, 0.0, 7.0), WeatherChart.hourlyPrecipitation(0, List(9) { 0.5 }, 7_200_000, listOf(1.0, null, 7.0)))
        // When the hourly list starts at the same time as the ten-minute data, its values replace
        // them, so 9.0 is dropped.
        assertEquals(listOf(1.0, 0.0), WeatherChart.hourlyPrecipitation(0, listOf(9.0), 0, listOf(1.0, null)))

        val zone = ZoneId.of("Europe/Paris")
        val midnight = LocalDate.of(2024, 3, 5).atStartOfDay(zone).toInstant().toEpochMilli()
        // Hourly data starts an hour before midnight, with temperature equal to the index and 4 mm
        // of rain only at index 15, which is 14:00 to 15:00 of the day.
        val hourly = Hourly(midnight - 3_600_000, List(60) { it.toDouble() }, List(60) { if (it == 15) 4.0 else 0.0 })
        // 90 minutes after midnight gives nowHour 1.5. The day takes 25 temperature points, hours
        // 0 to 24 inclusive, starting at index 1 (1.0), and 24 rain hours.
        val day = WeatherChart.today(hourly, midnight + 90 * 60_000, zone)!!
        assertEquals(25, day.temperature.size)
        assertEquals(1.0, day.temperature.first(), 0.0)
        assertEquals(24, day.precipitation.size)
        assertEquals(1.5, day.nowHour!!, 1e-9)
        // Null when the data starts after the day's midnight, or has too few points to cover it.
        assertNull(WeatherChart.today(hourly.copy(start = midnight + 3_600_000), midnight, zone))
        assertNull(WeatherChart.today(hourly.copy(temperature = listOf(1.0, 2.0)), midnight, zone))

        val measure = { s: String -> s.length * 10f }
        // The widget is 250 by 100, and the measure function makes each label 10 px per character.
        val l = WeatherChart.layout(day, 250f, 100f, 10f, 2f, false, measure)
        // The 4 mm peak scales to 5, by the steps above.
        assertEquals(5.0, l.precipitationScale, 0.0)
        // One bar for the one wet hour, in its hour's slot, and the peak's label inside the plot.
        val bar = l.bars.single()
        assertTrue(bar.left > l.plotRight * 14 / 24 && bar.right < l.plotRight * 15 / 24 && bar.bottom == l.baselineY)
        val peak = l.labels.single { it.text == "4 mm" }
        assertTrue(peak.x - 20 >= l.plotLeft && peak.x + 20 <= l.plotRight)
        // The labels are the hour ticks 0 to 24, the high and low temperatures (index 25 and index
        // 1), then the rain peak.
        assertEquals(listOf("0", "6", "12", "18", "24", "25°", "1°", "4 mm"), l.labels.map { it.text })
        // A chart shorter than two labels still lays out, its temperature labels at the top.
        assertTrue(WeatherChart.layout(day, 250f, 10f, 10f, 2f, false, measure).labels.filter { it.text.endsWith("°") }.all { it.y == 0f })
        // Labels as wide as the widget still leave the plot half of it.
        assertEquals(125f, WeatherChart.layout(day, 250f, 100f, 10f, 2f, false) { if (it.endsWith("°")) 500f else 40f }.plotRight)
        // A flat day: one temperature label, a line in the band, a tiny rain still shows.
        val flat = WeatherChart.layout(WeatherChart.Day(List(25) { 20.0 }, listOf(0.01), null), 250f, 100f, 10f, 2f, true, measure)
        // 20 °C prints as 68°, the Fahrenheit value, with the flag set to true.
        assertEquals(listOf("68°"), flat.labels.map { it.text }.filter { it.endsWith("°") })
        assertTrue(flat.line.all { it.y > flat.plotTop && it.y < flat.baselineY })
        assertTrue(flat.bars.single().let { it.bottom - it.top } >= 2f)
        // The Day was built with a null nowHour, so there is no now marker.
        assertNull(flat.nowX)
        assertNull(flat.nowY)
    }

    @Test
    fun wmoCodesPickTheirIcons() {
        val icons = mapOf(
            "wx_sun" to listOf(0), "wx_partly" to listOf(1, 2), "wx_cloud" to listOf(3, 4, 50, 70, 83, 90, 100),
            "wx_fog" to listOf(45, 48), "wx_rain" to listOf(51, 61, 69, 80, 82), "wx_snow" to listOf(71, 77, 85, 86),
            "wx_thunder" to listOf(95, 99),
        )
        // Each code is checked on its own, with its number in the message, so a failure names the
        // code.
        for ((icon, codes) in icons) for (c in codes) assertEquals("code $c", icon, wmoIcon(c))
    }
}
