/*
 * Request body for creating a share, using snake_case JSON keys; expiresDays may be null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareCreateDto(
    val kind: String,
    @SerialName("target_id") val targetId: Long,
    @SerialName("expires_days") val expiresDays: Int? = null,
)
