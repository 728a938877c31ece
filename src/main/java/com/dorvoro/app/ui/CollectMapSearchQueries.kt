package com.dorvoro.app.ui

import kotlinx.coroutines.flow.combine

/**
 * Passes every change of the route or activity query to
 * [MapFragment.onMapSearchChanged].
 */
internal suspend fun MapFragment.collectMapSearchQueries() {
    // Emits nothing until both queries have a value, then the latest pair on each change.
    combine(mapSearch.routeQuery, mapSearch.activityQuery) { r, a -> r to a }
        .collect(MapSearchChangeCollector(this))
}
