package com.dorvoro.app.ui

import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.database.CachedRoute

/** Loads the route from the local cache, or null. */
internal suspend fun loadCached(activity: RouteDetailActivity, routeId: Long): CachedRoute? =
    (activity.application as DorvoroApplication).routeRepository.cachedRoute(routeId)
