package com.syvefen.readerslauncher.widgets

import android.content.Context
import android.util.Log
import com.syvefen.readerslauncher.data.Place
import kotlinx.coroutines.flow.MutableStateFlow

/** Rafraîchit l'état météo depuis le réseau/la localisation et met à jour le flux.
 *  Un succès passe à Ready (et met à jour le cache) ; un échec ne passe à Offline
 *  que si l'état n'est pas déjà Ready. */
suspend fun WeatherRepo.refreshWeatherState(
    place: Place?,
    state: MutableStateFlow<WeatherState>,
    current: WeatherState,
) {
    try {
        val (lat, lon, name) = if (place != null) {
            Triple(place.latitude, place.longitude, place.name)
        } else {
            // Missing permission always switches to NoLocation, even over a Ready forecast.
            if (!hasLocationPermission()) { state.value = WeatherState.NoLocation; return }
            val loc = currentLocation() ?: run {
                // Without a fix, an existing Ready forecast stays on screen.
                if (current !is WeatherState.Ready) state.value = WeatherState.NoLocation
                return
            }
            Triple(loc.latitude, loc.longitude, placeName(loc.latitude, loc.longitude))
        }
        // Suisse d'abord (MeteoSwiss), repli mondial (Open-Meteo) hors zone/échec. Si les
        // deux échouent on lève, et le catch ci-dessous repasse Offline si rien
        // d'affichable.
        val forecast = fetchSwiss(lat, lon, name) ?: fetch(lat, lon, name)
        state.value = WeatherState.Ready(forecast)
        // The cache is written only after a successful fetch, under keyOf(place), so a null place
        // has its own entry.
        context.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
            .putString(keyOf(place), json.encodeToString(Forecast.serializer(), forecast))
            .apply()
    } catch (e: Exception) {
        Log.w("Weather", "weather refresh failed", e)
        // The check uses the snapshot passed as current, not state.value, so a displayed forecast
        // survives failures.
        if (current !is WeatherState.Ready) state.value = WeatherState.Offline
    }
}
