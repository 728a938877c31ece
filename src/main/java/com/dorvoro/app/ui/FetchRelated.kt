/*
 * Asks the API client obtained from the context for items related to the displayed activity, under
 * the "activities" kind.
 */
package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RelatedDto

internal suspend fun fetchRelated(context: Context, activity: ActivityDetailActivity): RelatedDto =ApiClient.get(context).related("activities", activity.activityId)
