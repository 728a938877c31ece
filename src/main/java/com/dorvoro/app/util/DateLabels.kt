package com.dorvoro.app.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Locale-aware calendar-day labels for screens that show a [LocalDate], using the
 * medium localized date style.
 */
object DateLabels {

    /**
     * Render an ISO day (`yyyy-MM-dd`, also tolerating a longer ISO timestamp) in the
     * medium localized date style; falls back to the raw value on anything unparseable.
     */
    fun localDate(iso: String): String = runCatching {
        LocalDate.parse(iso.take(10)).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }.getOrDefault(iso)

    /** Render one calendar day in the medium localized date style. */
    fun day(date: LocalDate): String =
        date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))

    /**
     * Render a date span, collapsing a single-day range to one date; "" when both
     * bounds are null.
     */
    fun range(from: LocalDate?, to: LocalDate?): String = when {
        from != null && to != null && from == to -> day(from)
        from != null && to != null -> "${day(from)} – ${day(to)}"
        from != null -> "${day(from)} –"
        to != null -> "– ${day(to)}"
        else -> ""
    }
}
