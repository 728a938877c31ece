/*
 * Models a feed bundle for kotlinx.serialization; only of is required, and absent fields take
 * their defaults.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * firstAt maps to the JSON key first_at; the other keys match the property names.
 */
@Serializable
data class FeedBundleDto(
    val of: String,
    val count: Int = 0,
    @SerialName("first_at") val firstAt: String? = null,
    val items: List<FeedBundleItemDto> = emptyList(),
    val more: Int = 0,
)
