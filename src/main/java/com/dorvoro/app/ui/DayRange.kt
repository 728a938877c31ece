package com.dorvoro.app.ui

import java.time.LocalDate

/** A date filter of whole days; a null end is open. */
data class DayRange(
    val from: LocalDate? = null,
    val to: LocalDate? = null,
) {
    /** True when at least one end is set. */
    val isSet: Boolean get() = from != null || to != null

    /**
     * Both ends are inclusive. An unset range keeps everything, while a set range drops a missing
     * or unreadable date.
     */
    fun contains(iso: String?): Boolean {
        if (!isSet) return true
        val day = localDay(iso) ?: return false
        return (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
    }

    companion object {
        /** The calendar day of an ISO day or timestamp (`yyyy-MM-dd…`); null when unreadable. */
        fun localDay(iso: String?): LocalDate? =
            iso?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    }
}
