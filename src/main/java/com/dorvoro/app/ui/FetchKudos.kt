/*
 * Fetches the kudos for the displayed activity from the social API, tagging the target with the
 * fixed "activities" kind.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.KudosListDto
import com.dorvoro.app.api.SocialApi

internal suspend fun fetchKudos(api: SocialApi, me: String, activity: ActivityDetailActivity): KudosListDto =api.kudos(me, "activities", activity.activityId)
