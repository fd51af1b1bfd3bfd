/*
 * Stand-in: registers, inside Robolectric, every stand-in of this folder for the outside world the
 * launcher talks to (other apps' content providers, the calendar provider, the weather service).
 */
package com.syvefen.readerslauncher.stubs

import android.provider.CalendarContract
import org.robolectric.Robolectric

object StandIns {
    /** Registers every stand-in; the start and the tests call it before MainActivity starts. */
    fun install() {
        CompanionApps.install()
        TaskAppProvider.install()
        WeatherServer.start()
        Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
    }
}
