/*
 * Requests the route matches for the displayed activity's id from the API client obtained through
 * the given context.
 */
package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.api.ActivityMatchesDto
import com.dorvoro.app.api.ApiClient

internal suspend fun fetchRoutes(context: Context, activity: ActivityDetailActivity): ActivityMatchesDto =ApiClient.get(context).activityMatches(activity.activityId)
