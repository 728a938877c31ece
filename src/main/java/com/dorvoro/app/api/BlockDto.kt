/*
 * Maps a JSON block entry's snake_case keys onto Kotlin properties.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only username is required; absent optional keys decode as null.
 */
@Serializable
data class BlockDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val since: String? = null
)
