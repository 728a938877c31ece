/*
 * Runs a server search through the activity's api and turns each hit into a person row, picking
 * its subtitle and actions from the hit's relation string.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.R

/**
 * Look up other Dorvoro users and map each to a FriendRow whose trailing action
 * depends on their relation to you: add / pending / already friends / accept / decline.
 */
internal suspend fun FriendsActivity.runSearchResult(term: String): List<FriendRow.Person> {
        // Rows keep the server's order, and no hits give an empty list.
        return api.search(term).map { h ->
            val handle = "@${h.username}"
            val display = orUsername(h.displayName, h.username)
            // Only "received" gets two actions. "friends" and "sent" get no action, only a
            // formatted subtitle, and any other relation string falls to ADD.
            when (h.relation) {
                "friends" ->
                    FriendRow.Person(
                        h.username, display, getString(R.string.friends_already, handle),
                        avatarUrl = h.avatarUrl,
                    )
                "sent" ->
                    FriendRow.Person(
                        h.username, display, getString(R.string.friends_requested, handle),
                        avatarUrl = h.avatarUrl,
                    )
                "received" ->
                    FriendRow.Person(
                        h.username, display, handle,
                        primary = RowAction.ACCEPT, secondary = RowAction.DECLINE,
                        avatarUrl = h.avatarUrl,
                    )
                else ->
                    FriendRow.Person(
                        h.username, display, handle, primary = RowAction.ADD,
                        avatarUrl = h.avatarUrl,
                    )
            }
        }
}
