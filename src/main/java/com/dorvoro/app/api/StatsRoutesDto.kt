package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Route counts by walked status. */
@Serializable
data class StatsRoutesDto(
    val walked: Int = 0,
    @SerialName("partly_walked") val partlyWalked: Int = 0,
    @SerialName("not_walked") val notWalked: Int = 0,
)
