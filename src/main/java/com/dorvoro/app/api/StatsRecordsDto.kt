/*
 * Models a set of statistics records decoded from snake_case JSON keys: single records, a biggest
 * week and a list of best efforts.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that leaves out any key still decodes, and the missing
 * record stays null or the best-efforts list stays empty.
 */
@Serializable
data class StatsRecordsDto(
    val sport: String? = null,
    @SerialName("longest_distance") val longestDistance: StatsRecordDto? = null,
    @SerialName("most_climbing") val mostClimbing: StatsRecordDto? = null,
    @SerialName("longest_time") val longestTime: StatsRecordDto? = null,
    @SerialName("fastest_walk") val fastestWalk: StatsRecordDto? = null,
    @SerialName("best_run_pace") val bestRunPace: StatsRecordDto? = null,
    @SerialName("fastest_ride") val fastestRide: StatsRecordDto? = null,
    @SerialName("biggest_week") val biggestWeek: StatsBiggestWeekDto? = null,
    @SerialName("best_efforts") val bestEfforts: List<StatsBestEffortDto> = emptyList(),
)
