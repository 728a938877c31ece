package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A route someone shares, with its line; [myCopy] is set when you have copied it. */
@Serializable
data class SharedRouteDetailDto(
    val id: Long,
    val title: String,
    val type: String? = null,
    val description: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val track: List<TrackPointDto> = emptyList(),
    val elevation: List<Double> = emptyList(),
    @SerialName("start_lat") val startLat: Double? = null,
    @SerialName("start_lng") val startLng: Double? = null,
    @SerialName("my_copy") val myCopy: MyCopyDto? = null,
)
