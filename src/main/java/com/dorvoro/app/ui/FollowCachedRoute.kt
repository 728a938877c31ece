/*
 * Reports whether the repository holds a cached route for the given id, as a Boolean.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.RouteRepository

private class FollowCachedRoute(private val repository: RouteRepository) {
    suspend fun follow(routeId: Long) = repository.cachedRoute(routeId) != null
}
