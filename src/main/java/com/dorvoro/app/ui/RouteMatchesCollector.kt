/*
 * Stores each route match set in the view model's routeSearch, then renders the map search and
 * calls maybeFitRequested.
 */
package com.dorvoro.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class RouteMatchesCollector(private val fragment: MapFragment) : FlowCollector<MapMatches> {
    override suspend fun emit(matches: MapMatches) {
        fragment.viewModel.routeSearch.value = matches
        fragment.renderMapSearch()
        fragment.maybeFitRequested()

    }
}
