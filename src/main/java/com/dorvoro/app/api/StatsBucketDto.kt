/*
 * Serializable stats bucket with a key, a start and measures per sport.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing "by_sport" field decodes to an empty map.
 */
@Serializable
data class StatsBucketDto(
    val key: String,
    val start: String,
    @SerialName("by_sport") val bySport: Map<String, StatsMeasuresDto> = emptyMap(),
)
