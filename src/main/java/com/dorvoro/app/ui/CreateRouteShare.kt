package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ShareCreateDto
import com.dorvoro.app.api.ShareDto

/** Mint a route-scoped share link. */
internal suspend fun createRouteShare(activity: RouteDetailActivity, routeId: Long): ShareDto =
    ApiClient.get(activity).createShare(ShareCreateDto("route", routeId))
