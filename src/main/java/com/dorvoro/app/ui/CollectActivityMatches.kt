package com.dorvoro.app.ui

/** Collects activity search matches; it never completes on its own. */
internal suspend fun MapFragment.collectActivityMatches() {
    // Each call builds a fresh collector holding only the fragment reference.
    mapSearch.activityMatches.collect(ActivityMatchesCollector(this))
}
