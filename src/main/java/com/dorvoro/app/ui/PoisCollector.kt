/*
 * Passes each emitted POI list to the fragment's POI controller, dropping it while that controller
 * is null.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedPoi
import kotlinx.coroutines.flow.FlowCollector

internal class PoisCollector(private val fragment: MapFragment) : FlowCollector<List<CachedPoi>> {
    override suspend fun emit(pois: List<CachedPoi>) {
        fragment.poisController?.setPois(pois)

    }
}
