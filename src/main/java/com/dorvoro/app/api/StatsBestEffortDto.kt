/*
 * Serializable record linking a sport and distance to a measured value and the activity it came
 * from.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits unit, it decodes as "s".
 */
@Serializable
data class StatsBestEffortDto(
    val sport: String,
    val distance: String,
    @SerialName("distance_m") val distanceM: Double,
    val value: Double,
    val unit: String = "s",
    val activity: StatsRecordActivityDto,
)
