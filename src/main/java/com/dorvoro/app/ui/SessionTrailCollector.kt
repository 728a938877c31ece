/*
 * Passes each emitted list of session track points straight to the fragment's renderSessionTrail.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.database.TrackPoint
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTrailCollector(private val fragment: MapFragment) : FlowCollector<List<TrackPoint>> {
    override suspend fun emit(points: List<TrackPoint>) {
        fragment.renderSessionTrail(points)

    }
}
