/*
 * Holds a copied route decoded from JSON; an absent folder becomes "General", an absent
 * copied_from null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CopiedRouteDto(
    val id: Long,
    val title: String,
    val folder: String = "General",
    @SerialName("copied_from") val copiedFrom: PersonDto? = null,
)
