package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Related-search result item. Only [id] and [link] are required; every other field is
 * optional and defaults to null when the server omits it.
 */
@Serializable
data class RelatedItemDto(
    val id: Long,
    val link: String,
    val title: String? = null,
    val caption: String? = null,
    val type: String? = null,
    val date: String? = null,
    val folder: String? = null,
    val category: String? = null,
    @SerialName("distance_km") val distanceKm: Double? = null,
    @SerialName("coverage_pct") val coveragePct: Double? = null,
    @SerialName("walk_status") val walkStatus: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    val url: String? = null,
    @SerialName("taken_at") val takenAt: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val owner: com.dorvoro.app.api.PersonDto? = null,
    val times: Int? = null,
    @SerialName("last_date") val lastDate: String? = null,
    @SerialName("distance_m") val distanceM: Int? = null,
    // Bounding box of the item, when the server sends one.
    val bbox: com.dorvoro.app.api.RelatedBboxDto? = null
)
