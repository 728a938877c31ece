package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RouteMatchesDto

/** Fetches the walks matched to the route. */
internal suspend fun loadWalks(activity: RouteDetailActivity, routeId: Long): RouteMatchesDto =
    ApiClient.get(activity).routeMatches(routeId)
