package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One own activity as `GET api/activities/` lists it; also the answer to a visibility change. */
@Serializable
data class ActivitySummaryDto(
    val id: Long,
    val title: String,
    val description: String? = null,
    val type: String? = null,
    val date: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    @SerialName("start_lat") val startLat: Double? = null,
    @SerialName("start_lng") val startLng: Double? = null,
    @SerialName("route_key") val routeKey: String? = null,
    @SerialName("is_favorited") val isFavorited: Boolean = false,
    @SerialName("is_ignored") val isIgnored: Boolean = false,
    val visibility: String? = null,
    @SerialName("share_lock") val shareLock: String? = null,
    val source: String? = null,
    @SerialName("moderation_state") val moderationState: String? = null,
)
