package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent field decodes to its default, so null means missing.
 */
@Serializable
data class SharedPhotoDto(
    val id: Long,
    val caption: String? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("activity_id") val activityId: Long? = null,
    val url: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    // Defaults to true when the field is absent from the payload.
    @SerialName("follows_parent") val followsParent: Boolean = true,
)
