/*
 * Lists the actions a friend-list row can offer, each tied to the string resource shown as its
 * label.
 */
package com.dorvoro.app.ui

import androidx.annotation.StringRes
import com.dorvoro.app.R

enum class RowAction(@StringRes val label: Int) {
    ACCEPT(R.string.friends_action_accept),
    DECLINE(R.string.friends_action_decline),
    CANCEL(R.string.friends_action_cancel),
    ADD(R.string.friends_action_add),
    UNBLOCK(R.string.friends_action_unblock)
}
