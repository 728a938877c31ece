package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as zero unread and an empty item list.
 */
@Serializable
data class NotificationsDto(
    val unread: Int = 0,
    val items: List<NotificationDto> = emptyList()
)
