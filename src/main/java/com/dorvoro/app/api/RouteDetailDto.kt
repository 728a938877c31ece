package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One own route with its line. When [endDiffers] is present the server has settled whether the
 * end is shown, at [endLat]/[endLng].
 */
@Serializable
data class RouteDetailDto(
    val id: Long,
    val title: String,
    val folder: String = "General",
    val type: String? = null,
    val description: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    @SerialName("start_lat") val startLat: Double? = null,
    @SerialName("start_lng") val startLng: Double? = null,
    val track: List<TrackPointDto> = emptyList(),
    @SerialName("walk_status") val walkStatus: String? = null,
    @SerialName("walked_count") val walkedCount: Int = 0,
    @SerialName("last_walked_at") val lastWalkedAt: String? = null,
    @SerialName("best_coverage_pct") val bestCoveragePct: Double? = null,
    val visibility: String? = null,
    @SerialName("share_lock") val shareLock: String? = null,
    @SerialName("moderation_state") val moderationState: String? = null,
    @SerialName("copied_from") val copiedFrom: PersonDto? = null,
    @SerialName("end_differs") val endDiffers: Boolean? = null,
    @SerialName("end_lat") val endLat: Double? = null,
    @SerialName("end_lng") val endLng: Double? = null,
)
