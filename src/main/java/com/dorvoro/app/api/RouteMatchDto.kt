/*
 * Decodes one route match, mapping snake_case JSON keys to camelCase properties.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only activity_id, title and coverage_pct are required; every other absent field defaults to
 * null.
 */
@Serializable
data class RouteMatchDto(
    @SerialName("activity_id") val activityId: Long,
    val title: String,
    val type: String? = null,
    val date: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("coverage_pct") val coveragePct: Double,
    @SerialName("walk_status") val walkStatus: String? = null,
)
