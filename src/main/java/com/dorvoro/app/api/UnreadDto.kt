package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** How many notifications are still unread. */
@Serializable
data class UnreadDto(
    val unread: Int = 0,
)
