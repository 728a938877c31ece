package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full detail of a shared activity.
 */
@Serializable
data class SharedActivityDetailDto(
    val id: Long,
    val title: String,
    val description: String? = null,
    val type: String? = null,
    @SerialName("distance_km")   val distanceKm: Double? = null,
    @SerialName("duration_sec")  val durationSec: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val date: String? = null,
    val track: List<List<Double>> = emptyList(),
    val segments: List<ActivitySegmentDto> = emptyList(),
    val elevation: List<Double> = emptyList(),
    @SerialName("heart_rate") val heartRate: List<Double?> = emptyList(),
    val cadence: List<Double?> = emptyList(),
    @SerialName("avg_hr")    val avgHr: Int? = null,
    @SerialName("max_hr")    val maxHr: Int? = null,
    @SerialName("avg_cadence") val avgCadence: Int? = null,
    val owner: PersonDto? = null,
    @SerialName("my_copy") val myCopy: MyCopyDto? = null,
)
