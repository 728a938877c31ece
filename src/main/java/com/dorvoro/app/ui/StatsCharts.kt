package com.dorvoro.app.ui

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow

/**
 * The geometry and scales behind the stats charts, in plain numbers: the volume chart's columns,
 * axis and stacked segments, and the calendar strip's first day and activity ramp.
 */
object StatsCharts {

    /** How much of its slot a bar may take; the rest is the space between bars. */
    private const val BAR_SHARE = 0.7f

    /** Axis maxima are one of these times a power of ten, so that half of each is round too. */
    private val NICE = listOf(1.0, 2.0, 4.0, 6.0, 8.0, 10.0)

    /** The calendar ramp splits active days at these shares of their sorted distances. */
    private val RAMP_SHARES = listOf(0.2, 0.4, 0.6, 0.8)

    /** Where each of [n] equal columns sits: slots of [slot] px from [left], a centred bar of [bar] px in each. */
    class Columns(val left: Float, val slot: Float, val bar: Float) {
        fun barLeft(i: Int): Float = left + i * slot + (slot - bar) / 2

        /** The column whose slot holds [x], or null outside all [n] slots. */
        fun indexAt(x: Float, n: Int): Int? {
            if (slot <= 0f || x < left) return null
            return floor((x - left) / slot).toInt().takeIf { it < n }
        }
    }

    fun columns(width: Int, n: Int, padLeft: Float, padRight: Float, maxBar: Float): Columns {
        val slot = if (n > 0) ((width - padLeft - padRight) / n).coerceAtLeast(0f) else 0f
        return Columns(padLeft, slot, min(maxBar, slot * BAR_SHARE))
    }

    /** The axis maximum for a largest value: the next round number at or above it, 1 for nothing. */
    fun niceMax(value: Double): Double {
        if (value <= 0) return 1.0
        val magnitude = 10.0.pow(floor(log10(value)))
        return NICE.map { it * magnitude }.first { it >= value }
    }

    /** The gridlines: the baseline, half way and the top. */
    fun ticks(max: Double): List<Double> = listOf(0.0, max / 2, max)

    /** A gridline's label: whole numbers plain, halves with a decimal, ten thousand and up in thousands. */
    fun tickLabel(tick: Double): String = when {
        tick >= 10_000 -> "${tickLabel(tick / 1000)}k"
        tick % 1.0 == 0.0 -> tick.toLong().toString()
        else -> "%.1f".format(Locale.getDefault(), tick)
    }

    /** Label every n-th column so that labels [minWidth] px wide don't touch: 1 when each fits its slot. */
    fun labelStep(slot: Float, minWidth: Float): Int =
        if (slot <= 0f) 1 else ceil(minWidth / slot).toInt().coerceAtLeast(1)

    /** The index of the largest total, or null when there is nothing above zero to point at. */
    fun biggest(totals: List<Double>): Int? {
        val i = totals.indices.maxByOrNull { totals[it] } ?: return null
        return i.takeIf { totals[it] > 0 }
    }

    /**
     * The stacked segments of one column as (top, bottom) y pixels, bottom-up from [baseline] over
     * an [inner] px tall plot scaled to [max]; a zero value has no segment. A segment standing on
     * another gives up [gap] px at its bottom, so the column keeps its full height.
     */
    fun stack(values: List<Double>, max: Double, baseline: Float, inner: Float, gap: Float): List<Pair<Float, Float>?> {
        var floor = baseline
        var first = true
        return values.map { value ->
            if (value <= 0 || max <= 0) return@map null
            val top = floor - (value / max * inner).toFloat()
            val bottom = if (first) floor else maxOf(top, floor - gap)
            first = false
            floor = top
            top to bottom
        }
    }

    /** The Monday that starts a strip of [weeks] week columns whose last column holds [until]. */
    fun stripStart(until: LocalDate, weeks: Int): LocalDate =
        until.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(weeks - 1L)

    /** The distances that split active days into the ramp's five levels; empty without active days. */
    fun rampThresholds(activeKm: List<Double>): List<Double> {
        if (activeKm.isEmpty()) return emptyList()
        val sorted = activeKm.sorted()
        return RAMP_SHARES.map { sorted[floor(it * (sorted.size - 1)).toInt()] }
    }

    /** A day's shade: 0 for a rest day, else 1 plus the thresholds its distance passes, at most 5. */
    fun rampLevel(km: Double, active: Boolean, thresholds: List<Double>): Int =
        if (!active) 0 else (1 + thresholds.count { km > it }).coerceAtMost(5)
}
