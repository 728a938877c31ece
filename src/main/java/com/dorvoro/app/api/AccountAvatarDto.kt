package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The own picture after an upload or removal; null when there is none. */
@Serializable
data class AccountAvatarDto(
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
