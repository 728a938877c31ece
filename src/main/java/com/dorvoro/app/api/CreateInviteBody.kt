/*
 * Holds optional invite use and expiry limits under snake_case JSON names.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from input decode as null through the defaults.
 */
@Serializable
data class CreateInviteBody(
    @SerialName("max_uses") val maxUses: Int? = null,
    @SerialName("expires_days") val expiresDays: Int? = null,
)
