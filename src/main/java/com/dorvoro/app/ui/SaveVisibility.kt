/*
 * Asks the repository to set the displayed activity's visibility to `to`, passing both the
 * activity and its id, and returns the repository's outcome unchanged.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.data.RouteRepository

internal suspend fun saveVisibility(repository: RouteRepository, activity: ActivityDetailActivity, to: Visibility): Audience.Outcome =repository.setActivityVisibility(activity, activity.activityId, to)
