package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A pending request entry: the requester's profile summary, identified by its [username],
 * plus [viaInvite] - whether the request came via an invite.
 */
@Serializable
data class RequestDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("via_invite") val viaInvite: Boolean = false,
)
