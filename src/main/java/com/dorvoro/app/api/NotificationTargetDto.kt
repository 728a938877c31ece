package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Target a notification points at. kind and id are required; the remaining fields are optional
 * and default to null when absent.
 */
@Serializable
data class NotificationTargetDto(
    val kind: String,
    val id: Long,
    val title: String? = null,
    val owner: PersonDto? = null,
    @SerialName("comment_id")
    val commentId: Long? = null,
    val excerpt: String? = null
)
