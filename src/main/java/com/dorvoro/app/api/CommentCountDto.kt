package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** How many comments a feed entry has. */
@Serializable
data class CommentCountDto(
    val count: Int = 0,
)
