package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-stream feed switches. Every field is optional and defaults to `null`.
 */
@Serializable
data class FeedSwitchesDto(
    @SerialName("own_activities") val ownActivities: Boolean? = null,
    val activities: Boolean? = null,
    val routes: Boolean? = null,
    val pois: Boolean? = null,
    val photos: Boolean? = null,
)
