/*
 * Forwards each emitted list of cached activities to the map fragment: first to the controller
 * when present, then to pending selection, pending fit and sheet stats.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedActivity
import kotlinx.coroutines.flow.FlowCollector

class ActivitiesCollector(private val fragment: MapFragment) : FlowCollector<List<CachedActivity>> {
    override suspend fun emit(activities: List<CachedActivity>) {
        val controller = fragment.activitiesController
        // A null controller skips only this step.
        if (controller != null) {
            controller.setActivities(activities)
        }
        fragment.maybeSelectPendingActivity(activities)
        fragment.maybeFitPending()
        fragment.updateSheetStats()
    }
}
