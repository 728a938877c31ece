/*
 * Serializable point record with a numeric id; its nullable fields default to null when their keys
 * are absent.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoiDto(
    val id: Long,
    val title: String,
    val category: String,
    val description: String? = null,
    val lat: Double,
    val lng: Double,
    val visibility: String? = null,
    @SerialName("moderation_state") val moderationState: String? = null,
)
