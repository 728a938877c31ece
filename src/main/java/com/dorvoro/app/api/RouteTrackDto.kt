/*
 * Decodes one route and its track, reading the distance from the distance_km key; a missing id or
 * title fails decoding.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteTrackDto(
    val id: Long,
    val title: String,
    val type: String? = null,
    @SerialName("distance_km")
    val distanceKm: Double? = null,
    val track: List<List<Double>> = emptyList(),
)
