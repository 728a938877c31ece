package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Activity detail — polylines for map + optional per-sample elevation/HR/cadence. */
@Serializable
data class ActivityTrackDto(
    val id: Long,
    val title: String,
    val type: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    val track: List<List<Double>> = emptyList(),
    @SerialName("duration_sec") val durationSec: Double? = null,
    @SerialName("elevation_gain_m") val elevationGainM: Double? = null,
    val date: String? = null,
    val segments: List<ActivitySegmentDto> = emptyList(),
    val elevation: List<Double> = emptyList(),
    @SerialName("heart_rate") val heartRate: List<Double?> = emptyList(),
    val cadence: List<Double?> = emptyList(),
    @SerialName("avg_hr") val avgHr: Int? = null,
    @SerialName("max_hr") val maxHr: Int? = null,
    @SerialName("avg_cadence") val avgCadence: Int? = null,
    val visibility: String? = null,
    @SerialName("share_lock") val shareLock: String? = null,
    @SerialName("moderation_state") val moderationState: String? = null,
)
