/*
 * Pairs one part's items with its clusters; a list missing from the input decodes as empty.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendsLayerPartDto<T>(
    val items: List<T> = emptyList(),
    val clusters: List<FriendClusterDto> = emptyList()
)
