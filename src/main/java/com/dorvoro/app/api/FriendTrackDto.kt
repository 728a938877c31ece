package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A shared pathway owned by a friend: either a track or a route (kind == "route").
@Serializable
data class FriendTrackDto(
    val id: Long,
    val kind: String,
    val title: String,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    val date: String? = null,
    val track: List<List<Double>> = emptyList(),
    val start: List<Double>? = null,
    @SerialName("detail_url") val detailUrl: String? = null,
    val owner: PersonDto,
) {
    /**
     * Exact, case-sensitive match: any other kind value, including differently cased "Route" or
     * unknown kinds, is treated as a track rather than a route.
     */
    val isRoute: Boolean get() = kind == "route"

    // Start of the path: the `start` pair if present, otherwise the first
    // vertex of the track; null when neither has at least two values.
    val startPoint: Pair<Double, Double>?
        get() = (start ?: track.firstOrNull())?.takeIf { it.size >= 2 }?.let { it[0] to it[1] }
}
