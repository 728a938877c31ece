package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One route a person shares, as their routes list gives it. */
@Serializable
data class SharedRouteDto(
    val id: Long,
    val title: String,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
)
