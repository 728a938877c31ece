/*
 * Holds one decoded notification: only id and kind must be present, other keys fall back to their
 * defaults, and the timestamp is read as plain text from the created_at key.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationDto(
    val id: Long,
    val kind: String,
    val actor: PersonDto? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val read: Boolean = false,
    val target: NotificationTargetDto? = null,
)
