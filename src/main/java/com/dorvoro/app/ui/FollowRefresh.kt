/*
 * Refreshes the route repository, handing it the activity.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.RouteRepository

private class FollowRefresh(
    private val repository: RouteRepository,
    private val activity: SharedItemActivity,
) {
    /**
     * Exceptions from refresh are not caught here.
     */
    suspend fun follow() = repository.refresh(activity)
}
