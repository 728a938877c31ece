package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Streak summary: current and longest weekly streaks plus the run of
 * consecutive days.
 */
@Serializable
data class StatsStreaksV2Dto(
    @SerialName("current_weeks") val currentWeeks: Int = 0,
    @SerialName("longest_weeks") val longestWeeks: Int = 0,
    @SerialName("days_in_a_row") val daysInARow: Int = 0,
)
