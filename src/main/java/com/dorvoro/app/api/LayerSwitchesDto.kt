/*
 * Serializable holder for four optional Boolean layer flags, each defaulting to null when not
 * supplied.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class LayerSwitchesDto(
    val photos: Boolean? = null,
    val routes: Boolean? = null,
    val pois: Boolean? = null,
    val activities: Boolean? = null,
)
