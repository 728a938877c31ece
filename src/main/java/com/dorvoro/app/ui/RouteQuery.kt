package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.WalkStatus

/**
 * Search text, filters and sort order for the route list.
 */
data class RouteQuery(
    val text: String = "",
    /**
     * Walk statuses to show; empty = show all.
     */
    val walkStatuses: Set<WalkStatus> = emptySet(),
    val folder: String? = null,
    /** Activity type keys (see RouteCatalog.typeKey); empty = all. */
    val types: Set<String> = emptySet(),
    val distanceKm: Bounds = Bounds(),
    val elevationM: Bounds = Bounds(),
    val created: DayRange = DayRange(),
    /** Visibilities to show; empty = all (default -- no visibility filtering). */
    val visibility: Set<Visibility> = emptySet(),
    val sort: RouteSort = RouteSort.FOLDER,
    /**
     * "Near a place" anchor. Its distancesKm is keyed by route id; own routes missing
     * from it don't match.
     */
    val place: NearPlace? = null,
) {
    /**
     * Each selected walk status, type and visibility counts separately, and text never counts. For
     * example, two walk statuses plus a folder give 3.
     */
    val activeFilters: Int
        get() = listOf(
            folder != null,
            distanceKm.isSet,
            elevationM.isSet,
            created.isSet,
        ).count { it } + (if (place != null) 1 else 0) +
            walkStatuses.size + types.size + visibility.size

    /**
     * Text made only of whitespace does not count as searching.
     */
    val isSearching: Boolean get() = activeFilters > 0 || text.isNotBlank()

    /** This query minus the advanced filters, keeping the text and sort. */
    fun cleared(): RouteQuery = RouteQuery(text = text, sort = sort)

    /** Own-route tab predicate: text, place, distance, elevation, created and visibility. */
    fun matchesSearch(r: CachedRoute): Boolean {
        val needle = text.trim().lowercase()
        // Text that is only whitespace skips the text check. Matching is a case-insensitive
        // substring test on title, folder or description.
        if (needle.isNotEmpty()) {
            val hit = r.title.lowercase().contains(needle) ||
                r.folder.lowercase().contains(needle) ||
                (r.description?.lowercase()?.contains(needle) == true)
            if (!hit) return false
        }
        val distances = place?.distancesKm
        // With a place anchor set, an own route missing from its distances is dropped even if it
        // passes every other filter.
        if (distances != null && r.id !in distances) return false
        return distanceKm.contains(r.distanceKm) &&
            elevationM.contains(r.elevationGainM) &&
            created.contains(r.createdAt) &&
            (visibility.isEmpty() || r.visibility in visibility)
    }

    /**
     * Shared-feed tab predicate: nothing matches while a walk status, folder, visibility
     * or place filter is active; otherwise text (title only), type, distance, elevation
     * and created apply.
     */
    fun matchesFriend(r: FriendRouteDto): Boolean {
        // Any of these filters empties the shared tab rather than being ignored there, so friend
        // results never disregard them.
        if (walkStatuses.isNotEmpty() || folder != null || visibility.isNotEmpty() || place != null) return false
        val needle = text.trim().lowercase()
        if (needle.isNotEmpty() && !r.title.lowercase().contains(needle)) return false
        // The friend route's type goes through RouteCatalog.typeKey, the same key form that types
        // holds.
        return (types.isEmpty() || RouteCatalog.typeKey(r.type) in types) &&
            distanceKm.contains(r.distanceKm) &&
            elevationM.contains(r.elevationGainM) &&
            created.contains(r.createdAt)
    }

    fun matchesWalk(r: CachedRoute): Boolean =
        walkStatuses.isEmpty() || r.walkStatus in walkStatuses

    fun matchesFolder(r: CachedRoute): Boolean = folder == null || r.folder == folder

    fun matchesType(r: CachedRoute): Boolean =
        types.isEmpty() || RouteCatalog.typeKey(r.activityType) in types

    /** Own-route tab predicate (single-folder constraint included). */
    fun matches(r: CachedRoute): Boolean =
        matchesSearch(r) && matchesWalk(r) && matchesFolder(r) && matchesType(r)

    companion object {
        /** Sentinel folder key for untagged routes. */
        const val UNTAGGED = ""
    }
}
