package com.dorvoro.app.ui

import com.dorvoro.app.database.WalkStatus

/**
 * Filter state for the Browse list. [folder] and [walk] are null when not
 * filtering by them.
 */
data class BrowseFilters(
    val showRoutes: Boolean = true,
    val showActivities: Boolean = true,
    val types: Set<String> = emptySet(),
    val folder: String? = null,
    val walk: WalkStatus? = null,
    val scope: BrowseScope = BrowseScope.IN_VIEW,
    val origin: BrowseOrigin = BrowseOrigin.MAP_CENTRE,
)
