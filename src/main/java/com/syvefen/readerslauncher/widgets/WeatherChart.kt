package com.syvefen.readerslauncher.widgets

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Layout math for the weather widget's chart. Every public entry point takes its inputs and a
 * `measure` callback explicitly, and returns plain data classes describing what to draw.
 */
object WeatherChart {

    /**
     * One calendar day of forecast. [nowHour] is the fractional hour (0.0..24.0 in local time
     * of that day) "now" falls at, or null when "now" lies outside that range.
     */
    data class Day(
        /** Up to 25 samples: hours 0..24 inclusive. */
        val temperature: List<Double>,
        /** Up to 24 hourly bin values (mm), starting at hour 0. */
        val precipitation: List<Double>,
        val nowHour: Double?,
    )

    enum class Anchor { START, CENTER, END }

    data class Label(
        val text: String,
        val x: Float,
        val y: Float,
        val anchor: Anchor,
    )

    data class Pt(val x: Float, val y: Float)

    data class Bar(val left: Float, val top: Float, val right: Float, val bottom: Float)

    data class Layout(
        val plotLeft: Float,
        val plotRight: Float,
        val plotTop: Float,
        /** The 0 mm precipitation baseline; also the x axis. */
        val baselineY: Float,
        val line: List<Pt>,
        val bars: List<Bar>,
        val labels: List<Label>,
        val ticks: List<Float>,
        /** Both non-null, or both null: derived from [Day.nowHour]. */
        val nowX: Float?,
        val nowY: Float?,
        val precipitationScale: Double,
    )

    /**
     * Hourly precipitation starting at [start]: each hour before [startLow] is the sum of six
     * 10-minute samples of [tenMin], followed by [oneHour] with missing values as 0.
     */
    fun hourlyPrecipitation(start: Long, tenMin: List<Double>, startLow: Long, oneHour: List<Double?>): List<Double> {
        val hourly = oneHour.map { it ?: 0.0 }
        if (startLow <= start) return hourly
        /**
         * Whole hours between start and startLow. Each one becomes a bin of six ten-minute
         * samples, with missing samples counted as 0. For example, a 2 h gap sums samples 0..5 and
         * 6..11.
         */
        val gapSlots = ((startLow - start) / 3_600_000.0).roundToInt()
        val bins = List(gapSlots) { i ->
            var sum = 0.0
            for (j in i * 6 until i * 6 + 6) sum += tenMin.getOrNull(j) ?: 0.0
            sum
        }
        return bins + hourly
    }

    /**
     * The device's local-calendar day covering [now]. Returns null when the forecast doesn't
     * cover the start of that day.
     */
    fun today(hourly: Hourly, now: Long, zone: ZoneId): Day? {
        val startOfDay = Instant.ofEpochMilli(now).atZone(zone)
            .toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        val startIdx = ((startOfDay - hourly.start) / 3_600_000.0).roundToLong()
        // At least two temperature samples must remain from the day's start, so a returned Day
        // always has a non-empty line.
        if (startIdx < 0 || startIdx >= hourly.temperature.size - 1) return null
        val first = startIdx.toInt()
        // 25 samples cover hours 0..24, so the line reaches the right edge.
        val end = minOf(first + 25, hourly.temperature.size)
        val temp = hourly.temperature.subList(first, end)
        val precipEnd = minOf(first + 24, hourly.precipitation.size)
        val precip = if (first < hourly.precipitation.size) {
            hourly.precipitation.subList(first, precipEnd)
        } else {
            emptyList()
        }
        val rawNowHour = (now - startOfDay) / 3_600_000.0
        val nowHour = if (0.0 <= rawNowHour && rawNowHour <= 24.0) rawNowHour else null
        return Day(temp, precip, nowHour)
    }

    /** Smallest of 1, 2, 3, 5, 10, 20, 30, 50, ... that is >= max, and at least 1. */
    fun precipitationScale(max: Double): Double {
        // For example, 4 mm gives 5 and 12 mm gives 20.
        if (max <= 1.0) return 1.0
        var decade = 1.0
        while (true) {
            for (m in doubleArrayOf(1.0, 2.0, 3.0, 5.0)) {
                val candidate = m * decade
                if (candidate >= max) return candidate
            }
            decade *= 10.0
        }
    }

    /** Whole degrees with a degree sign, e.g. "57°". */
    fun temperatureText(celsius: Double, fahrenheit: Boolean): String =
        if (fahrenheit) "${(celsius * 9 / 5 + 32).roundToInt()}°" else "${celsius.roundToInt()}°"

    /** No decimal at or above 10 mm or for whole values; otherwise one decimal. */
    fun precipitationText(mm: Double): String =
        if (mm >= 10 || mm == floor(mm)) "${mm.roundToInt()} mm" else "%.1f mm".format(Locale.US, mm)

    fun layout(
        day: Day,
        width: Float,
        height: Float,
        labelHeight: Float,
        gap: Float,
        fahrenheit: Boolean,
        measure: (String) -> Float,
    ): Layout {
        val temp = day.temperature
        // Temperature must be non-empty or min() throws; a Day from today() always holds at least
        // two samples.
        val tempMin = temp.min()
        val tempMax = temp.max()
        val maxText = temperatureText(tempMax, fahrenheit)
        val minText = temperatureText(tempMin, fahrenheit)

        // Reserve room on the right for the temperature extreme labels.
        val labelWidth = maxOf(measure(maxText), measure(minText))
        val plotLeft = 0f
        // The plot keeps at least half the width, however wide the labels are.
        val plotRight = (width - labelWidth - gap * 3).coerceAtLeast(width / 2)
        val plotTop = labelHeight / 2
        // Keeps the plot height positive when the widget is very short.
        val baselineY = (height - labelHeight - gap).coerceAtLeast(plotTop + 1)

        fun px(hour: Double) = plotLeft + ((plotRight - plotLeft) * hour / 24).toFloat()

        // The temperature band spans at least 4 degrees, centered between the day's extremes.
        val valueSpan = maxOf(tempMax - tempMin, 4.0)
        val valueCenter = (tempMax + tempMin) / 2
        // The band's lower bound maps to this y and its upper bound to plotTop, which leaves the
        // space below for the precipitation bars.
        val tempBandCenterY = plotTop + (baselineY - plotTop) * 0.62f
        fun py(celsius: Double) =
            (tempBandCenterY - (tempBandCenterY - plotTop) * ((celsius - (valueCenter - valueSpan / 2)) / valueSpan)).toFloat()

        val line = temp.mapIndexed { hour, celsius -> Pt(px(hour.toDouble()), py(celsius)) }

        val maxPrecip = day.precipitation.maxOrNull() ?: 0.0
        val scale = precipitationScale(maxPrecip)
        val barBandHeight = (baselineY - plotTop) * 0.45f
        val bars = day.precipitation.mapIndexedNotNull { hour, mm ->
            if (mm <= 0.0) return@mapIndexedNotNull null
            // Bars are at least 2 px tall, so tiny amounts stay visible.
            val barHeight = maxOf(2f, (barBandHeight * (mm / scale)).toFloat())
            Bar(px(hour.toDouble()) + gap / 2, baselineY - barHeight, px((hour + 1).toDouble()) - gap / 2, baselineY)
        }

        val labels = mutableListOf<Label>()
        // X-axis hour labels, the outermost ones anchored to the plot edges.
        for (hour in 0..24 step 6) {
            val anchor = when (hour) {
                0 -> Anchor.START
                24 -> Anchor.END
                else -> Anchor.CENTER
            }
            labels.add(Label(hour.toString(), px(hour.toDouble()), baselineY + gap, anchor))
        }
        // Extreme temperature labels sit next to the line; when they would overlap, they are
        // spread one label height apart around their midpoint.
        var maxLabelY = py(tempMax) - plotTop
        var minLabelY = py(tempMin) - plotTop
        if (minLabelY - maxLabelY < labelHeight) {
            val center = (maxLabelY + minLabelY) / 2
            // plotTop equals labelHeight / 2, so this places the two label tops one label height
            // apart around their shared center.
            maxLabelY = center - plotTop
            minLabelY = center + plotTop
        }
        // Zero when the chart is shorter than two labels: both then sit at the top.
        val minTopY = (baselineY - labelHeight).coerceAtLeast(0f)
        maxLabelY = maxLabelY.coerceIn(0f, minTopY)
        minLabelY = minLabelY.coerceIn(0f, minTopY)
        // gap * 3 matches the margin reserved in plotRight.
        labels.add(Label(maxText, plotRight + gap * 3, maxLabelY, Anchor.START))
        // Rounding can make both extremes print the same, and then only one label is drawn.
        if (minText != maxText) {
            labels.add(Label(minText, plotRight + gap * 3, minLabelY, Anchor.START))
        }
        if (maxPrecip > 0) {
            val peakHour = day.precipitation.indexOf(maxPrecip)
            // Bars skip dry hours, so list indices don't match hours; the peak bar is found by its
            // left edge instead. indexOf picks the first hour when the peak repeats.
            val peakBar = bars.first { abs(it.left - (px(peakHour.toDouble()) + gap / 2)) < 0.01f }
            val text = precipitationText(maxPrecip)
            val textWidth = measure(text)
            // Keeps the whole label inside the plot, even for a bar at either edge.
            val center = ((peakBar.left + peakBar.right) / 2).coerceIn(plotLeft + textWidth / 2, plotRight - textWidth / 2)
            labels.add(
                Label(
                    text,
                    center,
                    (peakBar.top - gap - labelHeight).coerceAtLeast(0f),
                    Anchor.CENTER,
                ),
            )
        }

        val ticks = (0..24 step 6).map { px(it.toDouble()) }
        val nowX = day.nowHour?.let { px(it) }
        val nowY = day.nowHour?.let { nowHour ->
            val hour = floor(nowHour).toInt().coerceIn(0, temp.size - 1)
            val next = minOf(hour + 1, temp.size - 1)
            val frac = (nowHour - hour).coerceIn(0.0, 1.0)
            py(temp[hour] + (temp[next] - temp[hour]) * frac)
        }
        return Layout(
            plotLeft,
            plotRight,
            plotTop,
            baselineY,
            line,
            bars,
            labels,
            ticks,
            nowX,
            nowY,
            scale,
        )
    }
}
