/*
 * Weather widget states, of which only Ready carries a forecast.
 */
package com.syvefen.readerslauncher.widgets

sealed class WeatherState {
    data object Loading : WeatherState()
    data object NoLocation : WeatherState()
    data object Offline : WeatherState()
    data class Ready(val forecast: Forecast) : WeatherState()
}
