package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** One own activity's line in `GET api/activities/tracks-bundle`; [track] holds [lat, lng] pairs. */
@Serializable
data class TrackBundleDto(
    val id: Long,
    val type: String? = null,
    val track: List<List<Double>> = emptyList(),
)
