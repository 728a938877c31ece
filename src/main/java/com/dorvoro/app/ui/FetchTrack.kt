/*
 * Requests the recorded track for the displayed activity's id from the API client obtained through
 * the given context.
 */
package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.api.ActivityTrackDto
import com.dorvoro.app.api.ApiClient

internal suspend fun fetchTrack(context: Context, activity: ActivityDetailActivity): ActivityTrackDto =ApiClient.get(context).activityTrack(activity.activityId)
