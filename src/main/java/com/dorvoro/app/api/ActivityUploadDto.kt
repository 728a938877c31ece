package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** An activity upload: both [id] and [title] are required. */
@Serializable
data class ActivityUploadDto(
    val id: Long,
    val title: String,
)
