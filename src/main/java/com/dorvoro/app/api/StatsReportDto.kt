/*
 * Holds one statistics report decoded with kotlinx.serialization, nesting totals, series,
 * calendar, streaks, records and routes under one date range.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only today and range lack defaults, so input missing either fails to decode, while absent
 * sections fall back to empty instances or null.
 */
@Serializable
data class StatsReportDto(
    val version: Int = 2,
    val today: String,
    @SerialName("first_activity_date") val firstActivityDate: String? = null,
    val range: StatsRangeDto,
    val totals: StatsMeasuresDto = StatsMeasuresDto(),
    val comparison: StatsComparisonDto? = null,
    val series: StatsSeriesDto = StatsSeriesDto(),
    val calendar: StatsCalendarDto = StatsCalendarDto(),
    val streaks: StatsStreaksV2Dto = StatsStreaksV2Dto(),
    val records: StatsRecordsDto = StatsRecordsDto(),
    @SerialName("records_by_sport") val recordsBySport: List<StatsRecordsDto>? = null,
    val routes: StatsRoutesDto = StatsRoutesDto(),
    val goal: StatsGoalDto? = null,
)
