package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One route or place folded into a feed bundle. */
@Serializable
data class FeedBundleItemDto(
    val id: Long,
    val title: String,
    val category: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
)
