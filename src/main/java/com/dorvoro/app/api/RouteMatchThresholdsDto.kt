/*
 * Holds two serializable percentage thresholds; when decoding, a missing JSON key falls back to 90
 * or 70.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteMatchThresholdsDto(
    @SerialName("walked_pct") val walkedPct: Double = 90.0,
    @SerialName("partly_walked_pct") val partlyWalkedPct: Double = 70.0
)
