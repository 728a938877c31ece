/*
 * Serializable record of a title, category, coordinates and an optional description, which
 * defaults to null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PoiCreateDto(
    val title: String,
    val category: String,
    val description: String? = null,
    val lat: Double,
    val lng: Double,
)
