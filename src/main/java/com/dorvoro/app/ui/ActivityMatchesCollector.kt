/*
 * Stores each emitted activity match set in the view model's activitySearch, then renders the map
 * search and calls maybeFitRequested.
 */
package com.dorvoro.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ActivityMatchesCollector(private val fragment: MapFragment) : FlowCollector<MapMatches> {
    override suspend fun emit(matches: MapMatches) {
        fragment.viewModel.activitySearch.value = matches
        fragment.renderMapSearch()
        fragment.maybeFitRequested()

    }
}
