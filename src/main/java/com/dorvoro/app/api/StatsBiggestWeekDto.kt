/*
 * Serializable weekly total, keyed by its week_start string.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When the JSON omits count, it decodes as zero.
 */
@Serializable
data class StatsBiggestWeekDto(
    val value: Double,
    @SerialName("week_start") val weekStart: String,
    val count: Int = 0,
)
