package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** One page of the feed; [next] is the cursor of the following page, null at the end. */
@Serializable
data class FeedPageDto(
    val items: List<FeedEntryDto> = emptyList(),
    val next: String? = null,
)
