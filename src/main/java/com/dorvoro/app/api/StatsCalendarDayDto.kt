/*
 * Serializable calendar entry giving a distance and count for one date.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent "distance_km" or "count" field decodes as zero.
 */
@Serializable
data class StatsCalendarDayDto(
    val date: String,
    @SerialName("distance_km") val distanceKm: Double = 0.0,
    val count: Int = 0,
)
