package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A person's profile; [relation] is one of [Relation]. */
@Serializable
data class ProfileDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val bio: String? = null,
    val relation: String = Relation.NONE,
    val shared: SharedCountsDto? = null,
)
