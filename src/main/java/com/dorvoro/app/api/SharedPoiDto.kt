/*
 * Serializable point-of-interest record whose description, lat and lng each decode to null when
 * absent, independently of one another.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SharedPoiDto(
    val id: Long,
    val title: String,
    val category: String,
    val description: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)
