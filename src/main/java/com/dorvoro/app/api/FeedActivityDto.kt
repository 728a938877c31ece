/*
 * Holds one feed activity decoded from JSON with kotlinx.serialization.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required. Other fields default to null when their key is missing, and the
 * snake_case JSON keys are mapped by SerialName.
 */
@Serializable
data class FeedActivityDto(
    val id: Long,
    val title: String,
    val description: String? = null,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val date: String? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)
