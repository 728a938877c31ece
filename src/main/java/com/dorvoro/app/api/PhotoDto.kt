/*
 * Holds one photo record as JSON read and written through kotlinx.serialization, mapping
 * snake_case keys to camelCase properties.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id must be present when decoding; any other missing key falls back to null, or to false for
 * followsParent.
 */
@Serializable
data class PhotoDto(
    val id: Long,
    @SerialName("activity_id") val activityId: Long? = null,
    @SerialName("poi_id") val poiId: Long? = null,
    val caption: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val url: String? = null,
    val visibility: String? = null,
    @SerialName("follows_parent") val followsParent: Boolean = false,
    @SerialName("moderation_state") val moderationState: String? = null
)
