package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Several friends' items of one layer drawn as one marker; [owners] are usernames. */
@Serializable
data class FriendClusterDto(
    val lat: Double,
    val lng: Double,
    val count: Int,
    val owners: List<String> = emptyList(),
    val bbox: ClusterBoxDto,
    @SerialName("thumb_url") val thumbUrl: String? = null,
)
