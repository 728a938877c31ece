package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of your invites, with the link to share. */
@Serializable
data class InviteDto(
    val id: Long,
    val url: String,
    @SerialName("max_uses") val maxUses: Int? = null,
    val uses: Int? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
