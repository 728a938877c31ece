package com.dorvoro.app.ui

import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.ActivitySummary

/**
 * Search text, filters and sort order for the activity list.
 */
data class ActivityQuery(
    val text: String = "",
    /** Activity type keys (see RouteCatalog.typeKey); empty = all. */
    val types: Set<String> = emptySet(),
    val distanceKm: Bounds = Bounds(),
    val durationMin: Bounds = Bounds(),
    val elevationM: Bounds = Bounds(),
    val dates: DayRange = DayRange(),
    /** Sources to show; empty = all. */
    val source: Set<ActivitySource> = emptySet(),
    /** Visibilities to show; empty = all. */
    val visibility: Set<Visibility> = emptySet(),
    val favoritesOnly: Boolean = false,
    val sort: ActivitySort = ActivitySort.NEWEST,
) {
    /**
     * Each selected type, source and visibility counts separately, and text never counts.
     */
    val activeFilters: Int
        get() = listOf(
            distanceKm.isSet,
            durationMin.isSet,
            elevationM.isSet,
            dates.isSet,
            favoritesOnly,
        ).count { it } + types.size + source.size + visibility.size

    /**
     * Text made only of whitespace does not count as searching.
     */
    val isSearching: Boolean get() = activeFilters > 0 || text.isNotBlank()

    /** This query minus the advanced filters, keeping the text and sort. */
    fun cleared(): ActivityQuery = ActivityQuery(text = text, sort = sort)

    /** Everything but the type chips: text, distance, duration, elevation, dates, source, visibility, favourites. */
    fun matchesSearch(a: ActivitySummary): Boolean {
        val needle = text.trim().lowercase()
        // A case-insensitive substring test on title or description.
        if (needle.isNotEmpty()) {
            val hit = a.title.lowercase().contains(needle) ||
                (a.description?.lowercase()?.contains(needle) == true)
            if (!hit) return false
        }
        return distanceKm.contains(a.distanceKm) &&
            durationMin.contains(a.durationSec?.let { it / 60.0 }) &&
            elevationM.contains(a.elevationGainM) &&
            dates.contains(a.date) &&
            (source.isEmpty() || ActivitySource.of(a.source) in source) &&
            (visibility.isEmpty() || a.visibility in visibility) &&
            (!favoritesOnly || a.isFavorited)
    }

    fun matchesType(a: ActivitySummary): Boolean =
        types.isEmpty() || RouteCatalog.typeKey(a.activityType) in types

    fun matches(a: ActivitySummary): Boolean = matchesSearch(a) && matchesType(a)
}
