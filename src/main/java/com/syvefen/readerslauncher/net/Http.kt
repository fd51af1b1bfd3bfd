package com.syvefen.readerslauncher.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain HTTPS GET. The system property `readerslauncher.http.base` (e.g. http://127.0.0.1:8080),
 * when set, sends every request to that server as /<host><path>?<query>: runs and tests here point
 * it at the stand-in server.
 */
object Http {
    fun get(url: String): String {
        val base = System.getProperty("readerslauncher.http.base")
        val target = if (base.isNullOrBlank()) URL(url) else URL(URL(url).let { base.trimEnd('/') + "/" + it.host + it.file })
        val c = target.openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        try {
            if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode} for $url")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
