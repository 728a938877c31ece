/*
 * Serializable activity model that is nested in each stats record.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsRecordActivityDto(
    val id: Long,
    val title: String,
    val date: String,
    val type: String? = null
)
