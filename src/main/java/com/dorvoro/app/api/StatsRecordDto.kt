/*
 * Serializable numeric stat with its unit and the activity it belongs to.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsRecordDto(
    val value: Double,
    val unit: String,
    val activity: StatsRecordActivityDto
)
