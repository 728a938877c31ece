package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RouteDetailDto
import com.dorvoro.app.api.RouteDto
import com.dorvoro.app.api.RouteUpdateDto

/** Update the route's activity type and return the refreshed row. */
internal suspend fun updateRouteType(
    activity: RouteDetailActivity,
    detail: RouteDetailDto,
    type: String,
): RouteDto = ApiClient.get(activity).updateRoute(detail.id, RouteUpdateDto(type))
