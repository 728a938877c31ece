/*
 * Carries stats totals decoded from snake_case JSON keys via kotlinx.serialization; any absent key
 * leaves its field at zero.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatsMeasuresDto(
    @SerialName("distance_km") val distanceKm: Double = 0.0,
    @SerialName("moving_h") val movingH: Double = 0.0,
    @SerialName("climb_m") val climbM: Double = 0.0,
    val count: Int = 0,
    @SerialName("active_days") val activeDays: Int = 0,
)
