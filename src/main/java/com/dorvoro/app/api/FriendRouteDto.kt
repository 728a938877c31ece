package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A route a friend shares, with its line; [track] holds [lat, lng] pairs. */
@Serializable
data class FriendRouteDto(
    val id: Long,
    val title: String,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val track: List<List<Double>> = emptyList(),
    @SerialName("start_lat") val startLat: Double? = null,
    @SerialName("start_lng") val startLng: Double? = null,
    @SerialName("detail_url") val detailUrl: String? = null,
    val owner: PersonDto,
)
