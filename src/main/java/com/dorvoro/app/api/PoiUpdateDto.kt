package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** New title, category and description of an own place. */
@Serializable
data class PoiUpdateDto(
    val title: String,
    val category: String,
    val description: String? = null,
)
