/*
 * Reads the repository's cached summary for the displayed activity's id, returning null when none
 * is stored.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.database.ActivitySummary

internal suspend fun fetchCachedSummary(repository: RouteRepository, activity: ActivityDetailActivity): ActivitySummary? =repository.activitySummary(activity.activityId)
