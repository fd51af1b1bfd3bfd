package com.syvefen.readerslauncher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.syvefen.readerslauncher.data.HomeState
import com.syvefen.readerslauncher.data.Place
import com.syvefen.readerslauncher.data.WeatherTile
import com.syvefen.readerslauncher.stubs.StandIns
import com.syvefen.readerslauncher.stubs.WeatherServer
import com.syvefen.readerslauncher.widgets.WeatherChart.temperatureText
import com.syvefen.readerslauncher.widgets.WeatherRepo
import com.syvefen.readerslauncher.widgets.WeatherState
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class WeatherTileTest {
    init {
        StandIns.install()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tileShowsTheChosenCitysForecastThenFahrenheit() {
        val app = TestHost.app
        app.store.update { HomeState(tiles = listOf(WeatherTile())) }
        // No location permission and no city yet.
        rule.onNodeWithText("No location").performTouchInput { longClick() }
        rule.onNodeWithText("Choose city").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("paris")
        rule.onNodeWithText("OK").performClick()
        // The city's name shows only once the place is stored and its forecast loaded, so this
        // polls for up to 10 seconds.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Paris", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // single() fails unless the store holds exactly one tile, and !! fails if choosing the
        // city left place null.
        val place = (app.store.state.value.tiles.single() as WeatherTile).place!!
        val f = (WeatherRepo.get(app).state(place).value as WeatherState.Ready).forecast
        val paris = WeatherServer.cities.first { it.name == "Paris" }
        assertEquals(paris.latitude, place.latitude, 0.0)
        // fetchedAt is in milliseconds, so dividing by 3,600,000 and flooring gives whole hours
        // since the epoch (7,205,000,000 gives 2001.0). The expected value is the server's
        // temperature for the hour of the fetch, compared with no tolerance.
        assertEquals(WeatherServer.temperature(paris.latitude, paris.longitude, floor(f.fetchedAt / 3_600_000.0), 0), f.temperature, 0.0)
        val today = f.days.first()
        rule.onNodeWithText(temperatureText(f.temperature, false)).assertIsDisplayed()
        rule.onNodeWithText("${temperatureText(today.min, false)} / ${temperatureText(today.max, false)}").assertIsDisplayed()

        // The Units item of the tile's menu should switch every label to the true form of
        // temperatureText.
        rule.onNodeWithText(temperatureText(f.temperature, false)).performTouchInput { longClick() }
        rule.onNodeWithText("Units").performClick()
        rule.onNodeWithText(temperatureText(f.temperature, true)).assertIsDisplayed()
        rule.onNodeWithText("${temperatureText(today.min, true)} / ${temperatureText(today.max, true)}").assertIsDisplayed()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTileWithChartAndFiveDaysDrawsBoth() {
        val paris = Place("Paris", 48.8566, 2.3522)
        TestHost.app.store.update { HomeState(tiles = listOf(WeatherTile(place = paris, chart = true, fiveDays = true))) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Paris", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val v = rule.activity.window.decorView
        // Drawing the decor view into a bitmap on the UI thread runs a real draw pass in native
        // graphics mode; createBitmap needs a nonzero width and height here.
        rule.runOnUiThread { v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888))) }
        val today = (WeatherRepo.get(TestHost.app).state(paris).value as WeatherState.Ready).forecast.days.first()
        val weekday = LocalDate.parse(today.date).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        // boundsInRoot is in pixels; the unmerged tree finds text that merging would hide.
        fun box(text: String) = rule.onNodeWithText(text, useUnmergedTree = true).assertIsDisplayed().fetchSemanticsNode().boundsInRoot
        // The chart lies between the low/high and the five days.
        val chart = box(weekday).top - box("${temperatureText(today.min, false)} / ${temperatureText(today.max, false)}").bottom
        // Pixels over density give dp: a 192 px gap at density 3 is exactly 64 dp and passes.
        assertTrue(chart / rule.density.density >= 64)
    }
}
