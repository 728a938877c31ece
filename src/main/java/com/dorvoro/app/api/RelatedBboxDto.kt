/*
 * Serializable bounding box of minimum and maximum latitude and longitude.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RelatedBboxDto(
    @SerialName("min_lat") val minLat: Double,
    @SerialName("max_lat") val maxLat: Double,
    @SerialName("min_lng") val minLng: Double,
    @SerialName("max_lng") val maxLng: Double,
)
