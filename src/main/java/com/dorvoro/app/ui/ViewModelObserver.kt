/*
 * Starts each map data collector in its own coroutine within one scope, so all of them run side by
 * side and stop with that scope.
 */
package com.dorvoro.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top-level coordinator that launches each ViewModel observer in its own coroutine.
 */
internal class ViewModelObserver(private val fragment: MapFragment) {

    /**
     * Returns right after the eight launches; none waits for another, so a collector that suspends
     * does not hold up the rest.
     */
    fun observe(scope: CoroutineScope) {
        scope.launch { CollectShownRoutes(fragment).invoke() }
        scope.launch { fragment.collectShownActivities() }
        scope.launch { fragment.collectPois() }
        scope.launch { fragment.collectPhotos() }
        scope.launch { fragment.collectRouteMatches() }
        scope.launch { fragment.collectActivityMatches() }
        scope.launch { fragment.collectMapSearchQueries() }
        scope.launch { SessionTrackObserver(fragment).observe() }
    }
}
