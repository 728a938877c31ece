package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * One entry of the feed. [kind] names the piece the entry is about, and [at] may be absent.
 */
@Serializable
data class FeedEntryDto(
    val kind: String,
    val id: Long,
    val at: String? = null,
    val owner: PersonDto,
    val own: Boolean = false,
    val activity: FeedActivityDto? = null,
    val route: FeedRouteDto? = null,
    val poi: SharedPoiDto? = null,
    val photo: SharedPhotoDto? = null,
    val bundle: FeedBundleDto? = null,
    val kudos: KudosStateDto? = null,
    val comments: CommentCountDto? = null,
    val url: String? = null,
)
