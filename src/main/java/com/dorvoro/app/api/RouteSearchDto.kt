/*
 * Decodes a route search reply, where an absent total becomes zero and absent results become an
 * empty list.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class RouteSearchDto(
    val center: PlaceCenterDto,
    val total: Int = 0,
    val results: List<RouteHitDto> = emptyList(),
)
