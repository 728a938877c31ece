/*
 * Serializable latitude/longitude pair with an optional place label defaulting to null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaceCenterDto(
    val lat: Double,
    val lng: Double,
    val place: String? = null,
)
