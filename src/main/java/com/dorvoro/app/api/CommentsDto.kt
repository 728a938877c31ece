package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/// The thread an item shows: its comments and whether the viewer may add one.
@Serializable
data class CommentsDto(
    @SerialName("can_comment") val canComment: Boolean = false,
    val comments: List<CommentDto> = emptyList(),
)
