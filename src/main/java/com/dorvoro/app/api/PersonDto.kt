package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Another user as items, comments and notifications name them. */
@Serializable
data class PersonDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
) {
    /** The display name, or the username when there is none. */
    val shownName: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
