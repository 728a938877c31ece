package com.dorvoro.app.ui

import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.RouteRepository

/** Sets the route's visibility through the repository. */
internal suspend fun setVisibility(
    repository: RouteRepository,
    activity: RouteDetailActivity,
    routeId: Long,
    to: Visibility,
): Audience.Outcome = repository.setRouteVisibility(activity, routeId, to)
