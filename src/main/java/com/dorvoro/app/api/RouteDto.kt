package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One own route's metadata, as `GET api/routes/` lists it. */
@Serializable
data class RouteDto(
    val id: Long,
    val title: String,
    val folder: String = "General",
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("walk_status") val walkStatus: String? = null,
    @SerialName("walked_count") val walkedCount: Int = 0,
    @SerialName("last_walked_at") val lastWalkedAt: String? = null,
    @SerialName("best_coverage_pct") val bestCoveragePct: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val description: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val visibility: String? = null,
    @SerialName("share_lock") val shareLock: String? = null,
    @SerialName("moderation_state") val moderationState: String? = null,
)
