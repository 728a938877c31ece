/*
 * Serializable payload holding a nearM value and a string-keyed map of groups.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent while decoding, its default applies: 100.0 for near_m, an empty map for
 * groups.
 */
@Serializable
data class RelatedDto(
    @SerialName("near_m") val nearM: Double = 100.0,
    val groups: Map<String, RelatedGroupDto> = emptyMap(),
)
