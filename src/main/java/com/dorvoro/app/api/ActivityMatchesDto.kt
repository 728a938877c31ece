/*
 * Decodes an activity's route matches; absent fields fall back to defaults, so an empty object
 * still decodes.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ActivityMatchesDto(
    val thresholds: RouteMatchThresholdsDto = RouteMatchThresholdsDto(),
    val matches: List<ActivityRouteMatchDto> = emptyList(),
)
