package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// A personal goal with its progress. `projection` and `neededPerWeek` are optional
/// and stay null when the payload leaves them out.
@Serializable
data class StatsGoalDto(
    val measure: String,
    val sports: List<String>? = null,
    val target: Double,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String,
    val done: Double = 0.0,
    @SerialName("progress_pct") val progressPct: Double = 0.0,
    @SerialName("elapsed_pct") val elapsedPct: Double = 0.0,
    val projection: Double? = null,
    @SerialName("on_track") val onTrack: Boolean = false,
    @SerialName("needed_per_week") val neededPerWeek: Double? = null,
)
