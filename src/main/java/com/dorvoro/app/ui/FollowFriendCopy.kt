/*
 * Wraps FriendCopy.copy for one friend's item, taking the route-or-not flag from the item's
 * actions.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.SocialApi
import com.dorvoro.app.data.FriendCopy
import com.dorvoro.app.util.FriendItemActions

private class FollowFriendCopy(
    private val api: SocialApi,
    private val username: String,
    private val id: Long,
    private val actions: FriendItemActions,
) {
    /**
     * Returns FriendCopy's outcome as is, with no toasts, button changes or refresh here.
     */
    suspend fun follow() = FriendCopy.copy(
        api,
        username,
        id,
        actions.isRoute,
    )
}
