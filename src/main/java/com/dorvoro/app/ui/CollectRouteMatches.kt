package com.dorvoro.app.ui

/** Collects route search matches; it never completes on its own. */
internal suspend fun MapFragment.collectRouteMatches() {
    // Suspends for as long as the flow runs, so give it its own coroutine.
    mapSearch.routeMatches.collect(RouteMatchesCollector(this))
}
