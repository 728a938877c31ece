/*
 * All four string fields are required when decoding; only running may be absent, defaulting to
 * false.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsRangeDto(
    val start: String,
    val end: String,
    val until: String,
    val label: String,
    val running: Boolean = false,
)
