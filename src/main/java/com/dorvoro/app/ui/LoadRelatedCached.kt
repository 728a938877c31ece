package com.dorvoro.app.ui

import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.database.CachedRoute

/** Loads the route from the local cache, or null. */
internal suspend fun loadRelatedCached(repository: RouteRepository, routeId: Long): CachedRoute? =
    repository.cachedRoute(routeId)
