package com.dorvoro.app.ui

/** Loads the rows of the friend list. */
internal suspend fun FriendsActivity.showFriendRows() = friendRows()
