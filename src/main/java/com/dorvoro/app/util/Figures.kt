package com.dorvoro.app.util

import java.util.Locale

/**
 * ## Number formatting, in one place
 *
 * One function per figure, all formatted with `Locale.getDefault()`.
 *
 * Durations delegate to [SessionStats.formatDuration].
 */
object Figures {
    /** `3.4 km` */
    fun km(value: Double): String = "%.1f km".format(Locale.getDefault(), value)

    /** `3.4` — the same figure when the unit is carried by a stat label. */
    fun kmPlain(value: Double): String = "%.1f".format(Locale.getDefault(), value)

    /** `↑320 m` — the climb marker. */
    fun climb(metres: Double): String = "↑%.0f m".format(Locale.getDefault(), metres)

    /** Whole seconds formatted by [SessionStats.formatDuration]. */
    fun duration(seconds: Double): String = SessionStats.formatDuration(seconds.toLong())

    /**
     * A count or metric that is whole when it can be: `12` reports, `3.5` km. Whole values
     * drop the decimal point, fractional ones keep a single place.
     */
    fun number(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else "%.1f".format(Locale.getDefault(), value)

    /**
     * Join the present parts of a metadata line — `12.4 km · ↑320 m · 3 sessions`.
     * Null and blank parts are skipped rather than rendered as a dangling dot.
     */
    fun joinMeta(vararg parts: String?): String =
        parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
}
