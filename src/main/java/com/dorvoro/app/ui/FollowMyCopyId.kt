/*
 * Looks up the member's own copy id of a friend's item through the activity, using content access
 * built on the social API.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.SocialApi
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.util.FriendItemActions

private class FollowMyCopyId(
    private val activity: SharedItemActivity,
    private val api: SocialApi,
    private val username: String,
    private val id: Long,
    private val actions: FriendItemActions,
) {
    /**
     * A new SharedContent is built on each call, and the result is whatever myCopyId returns.
     */
    suspend fun follow() = activity.myCopyId(
        SharedContent(api),
        username,
        id,
        actions.isRoute,
    )
}
