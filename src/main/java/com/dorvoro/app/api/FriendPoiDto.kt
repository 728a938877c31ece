/*
 * Serializable point of interest with coordinates, title, optional category and description, and
 * its owning person.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendPoiDto(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val title: String,
    val category: String? = null,
    val description: String? = null,
    val owner: PersonDto
)
