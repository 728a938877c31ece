/*
 * Decodes one route hit; a missing distance_to_start_km field yields null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteHitDto(
    val id: Long,
    @SerialName("distance_to_start_km") val distanceToStartKm: Double? = null,
)
