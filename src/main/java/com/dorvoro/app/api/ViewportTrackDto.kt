/*
 * Serializable track keyed by id; absent type and endpoints decode as null, and an absent track as
 * empty.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ViewportTrackDto(
    val id: Long,
    val type: String? = null,
    val track: List<List<Double>> = emptyList(),
    val start: List<Double>? = null,
    val end: List<Double>? = null,
)
