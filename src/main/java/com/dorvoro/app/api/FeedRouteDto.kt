package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The route of a feed entry. */
@Serializable
data class FeedRouteDto(
    val id: Long,
    val title: String,
    val description: String? = null,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    @SerialName("thumbnail_url") val thumbnailUrl: String? = null,
)
