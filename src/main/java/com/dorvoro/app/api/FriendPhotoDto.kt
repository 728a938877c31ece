/*
 * Holds one photo with coordinates, optional details and an owner, decoded from JSON by
 * kotlinx.serialization.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, lat, lng and owner must be present; other absent keys decode as null, and snake_case
 * keys map via SerialName.
 */
@Serializable
data class FriendPhotoDto(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val caption: String? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val url: String? = null,
    val owner: PersonDto,
)
