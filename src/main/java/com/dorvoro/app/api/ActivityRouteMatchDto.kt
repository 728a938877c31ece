/*
 * Holds one route match for an activity, read from JSON whose snake_case keys are mapped to
 * properties through SerialName.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * routeId, title and coveragePct have no defaults, so decoding fails when any of them is absent,
 * while the other fields become null.
 */
@Serializable
data class ActivityRouteMatchDto(
    @SerialName("route_id") val routeId: Long,
    val title: String,
    val type: String? = null,
    val folder: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("coverage_pct") val coveragePct: Double,
    @SerialName("walk_status") val walkStatus: String? = null,
)
