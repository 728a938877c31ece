package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** One point of a route's line; [ele] is the elevation in metres when known. */
@Serializable
data class TrackPointDto(
    val lat: Double,
    val lng: Double,
    val ele: Double? = null,
)
