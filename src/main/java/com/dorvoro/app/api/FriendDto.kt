package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A friend, with what they share with you. */
@Serializable
data class FriendDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val since: String? = null,
    val shared: SharedCountsDto? = null,
)
