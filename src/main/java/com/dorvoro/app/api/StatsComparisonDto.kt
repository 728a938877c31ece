/*
 * Labelled comparison of measure totals and percentage changes; when a field is missing on decode,
 * its default empty object is used.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatsComparisonDto(
    val label: String,
    val totals: StatsMeasuresDto = StatsMeasuresDto(),
    @SerialName("change_pct")
    val changePct: StatsChangeDto = StatsChangeDto(),
)
