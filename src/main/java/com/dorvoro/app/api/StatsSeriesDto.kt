package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** Stats series of buckets per time unit. */
@Serializable
data class StatsSeriesDto(
    val unit: String = "month",
    val buckets: List<StatsBucketDto> = emptyList(),
)
