package com.dorvoro.app.ui

import com.dorvoro.app.api.RouteHitDto
import com.dorvoro.app.api.RouteSearchDto

/**
 * The place a search was run around, with each matching route's distance from it.
 */
data class NearPlace(
    /** The place name the server resolved, or the typed query when it gave none. */
    val label: String,
    /** Distance to each route's start, by route id, nearest first. */
    val distancesKm: Map<Long, Double>,
) {
    companion object {
        const val RADIUS_KM = 25

        fun of(typed: String, response: RouteSearchDto): NearPlace {
            // A blank place name counts as none, so the label falls back to the trimmed query.
            val resolved = response.center.place?.takeIf { it.isNotBlank() } ?: typed.trim()
            // Hits without a start distance are dropped. toMap keeps the sorted order, so
            // iteration runs nearest first.
            val distances = response.results
                .mapNotNull { hit -> hit.distanceToStartKm?.let { hit.id to it } }
                .sortedBy { it.second }
                .toMap()
            return NearPlace(resolved, distances)
        }
    }
}
