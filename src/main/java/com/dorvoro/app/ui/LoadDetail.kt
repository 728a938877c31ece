package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RouteDetailDto

/** Fetches the full route. */
internal suspend fun loadDetail(activity: RouteDetailActivity, routeId: Long): RouteDetailDto =
    ApiClient.get(activity).routeDetail(routeId)
