/*
 * Fetches a route's detail by id through the API client, on whatever dispatcher the caller is
 * using.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RouteDetailDto

internal class RouteDetailLoader(
    private val fragment: MapFragment,
    private val routeId: Long,
) {
    suspend fun load(): RouteDetailDto {
        return ApiClient.get(fragment.requireContext()).routeDetail(routeId)
    }
}
