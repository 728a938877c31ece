/*
 * Holds one shared activity decoded by kotlinx.serialization, where only id and title must be
 * present in the JSON.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys left out of the JSON decode to null, and the serial names give the units: kilometres,
 * seconds and metres.
 */
@Serializable
data class SharedActivityDto(
    val id: Long,
    val title: String,
    val description: String? = null,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val date: String? = null,
    val visibility: String? = null,
)
