/*
 * Carries a serializable route-match result; when decoding, any absent key becomes a null status,
 * a zero count, the default thresholds or an empty list.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteMatchesDto(
    @SerialName("walk_status") val walkStatus: String? = null,
    @SerialName("walked_count") val walkedCount: Int = 0,
    val thresholds: RouteMatchThresholdsDto = RouteMatchThresholdsDto(),
    val matches: List<RouteMatchDto> = emptyList()
)
