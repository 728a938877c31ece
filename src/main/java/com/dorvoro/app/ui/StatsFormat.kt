package com.dorvoro.app.ui

import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.SessionStats
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** The stats screen's figures as text: amounts, changes, dates, bucket labels and records. */
object StatsFormat {

    /** A measured amount: one decimal below 100 ("12.3"), whole and grouped from there ("1,234"). */
    fun amount(value: Double): String =
        if (abs(value) < 100) "%.1f".format(Locale.getDefault(), value) else whole(value)

    /** Rounded to a whole, grouped number: 1234.6 gives "1,235". */
    fun whole(value: Double): String = "%,d".format(Locale.getDefault(), value.roundToLong())

    /** A signed percentage change: "+12%", "−5%", "0%". */
    fun delta(pct: Int): String = when (trend(pct)) {
        DeltaTrend.UP -> "+$pct%"
        DeltaTrend.DOWN -> "−${abs(pct)}%"
        DeltaTrend.FLAT -> "0%"
    }

    fun trend(pct: Int): DeltaTrend = when {
        pct > 0 -> DeltaTrend.UP
        pct < 0 -> DeltaTrend.DOWN
        else -> DeltaTrend.FLAT
    }

    /** "January 2024". */
    fun monthYear(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))

    /** "5 Jan". */
    fun dayMonth(date: LocalDate): String =
        date.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()))

    /**
     * The chart's axis label for a bucket: a weekday for the days of a week, the day of the month
     * for the days of a month, a short month name, or the year. An unknown unit shows the key.
     */
    fun bucketShort(unit: String, key: String, start: LocalDate, week: Boolean): String = when (unit) {
        "day" -> if (week) start.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        else start.dayOfMonth.toString()
        "month" -> start.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        "year" -> start.year.toString()
        else -> key
    }

    /** The bucket's full name, for the tooltip and the table: a date, a month and year, or the year. */
    fun bucketLong(unit: String, key: String, start: LocalDate): String = when (unit) {
        "day" -> DateLabels.day(start)
        "month" -> monthYear(start)
        "year" -> start.year.toString()
        else -> key
    }

    /**
     * A record's value in its unit: "km", "m", "h", "s" (a duration), "km/h", and "s/km" or
     * "min/km" (a pace). Any other unit is written after the amount.
     */
    fun record(value: Double, unit: String): String = when (unit) {
        "km" -> "${amount(value)} km"
        "m" -> "${whole(value)} m"
        "h" -> "${amount(value)} h"
        "s" -> SessionStats.formatDuration(value.roundToLong())
        "km/h" -> "%.1f km/h".format(Locale.getDefault(), value)
        "s/km" -> "${SessionStats.formatPace(value)} /km"
        "min/km" -> "${SessionStats.formatPace(value * 60)} /km"
        else -> "${amount(value)} $unit".trim()
    }

    /** A best effort's speed: a pace per km for runs, km/h otherwise; null without distance or time. */
    fun effortSpeed(sport: StatsSport, distanceM: Double, seconds: Double): String? {
        if (distanceM <= 0 || seconds <= 0) return null
        return if (sport == StatsSport.RUN) "${SessionStats.formatPace(seconds * 1000 / distanceM)} /km"
        else "%.1f km/h".format(Locale.getDefault(), distanceM / seconds * 3.6)
    }
}
