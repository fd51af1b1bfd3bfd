/*
 * Codes outside every listed case, such as 70 or 100, fall back to the cloud icon.
 */
package com.syvefen.readerslauncher.widgets

// WMO weather code → icon key.
fun wmoIcon(code: Int): String = when (code) {
    0 -> "wx_sun"
    1, 2 -> "wx_partly"
    3 -> "wx_cloud"
    45, 48 -> "wx_fog"
    in 51..69, in 80..82 -> "wx_rain"
    in 71..77, 85, 86 -> "wx_snow"
    in 95..99 -> "wx_thunder"
    else -> "wx_cloud"
}
