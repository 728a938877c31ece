/*
 * Decoded friends layer with zoom, limit and four optional parts; keys missing from the input
 * become 0 or null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendsLayerDto(
    val zoom: Int = 0,
    val limit: Int = 0,
    val photos: FriendsLayerPartDto<FriendPhotoDto>? = null,
    val routes: FriendsLayerPartDto<FriendTrackDto>? = null,
    val pois: FriendsLayerPartDto<FriendPoiDto>? = null,
    val activities: FriendsLayerPartDto<FriendTrackDto>? = null
)
