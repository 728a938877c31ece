/*
 * Serializable set of optional integer stats mapped to snake_case JSON keys; any field missing
 * from input decodes as null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatsChangeDto(
  @SerialName("distance_km") val distanceKm: Int? = null,
  @SerialName("moving_h") val movingH: Int? = null,
  @SerialName("climb_m") val climbM: Int? = null,
  val count: Int? = null,
  @SerialName("active_days") val activeDays: Int? = null,
)
