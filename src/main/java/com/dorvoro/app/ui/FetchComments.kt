/*
 * Fetches the comments on the displayed activity from the social API on behalf of `me`.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.CommentsDto
import com.dorvoro.app.api.SocialApi

internal suspend fun fetchComments(api: SocialApi, me: String, activity: ActivityDetailActivity): CommentsDto =api.comments(me, activity.activityId)
