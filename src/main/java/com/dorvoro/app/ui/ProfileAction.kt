package com.dorvoro.app.ui

import com.dorvoro.app.R

/**
 * what the buttons below a profile's identity say and do.
 */
enum class ProfileAction(val label: Int, val needsConfirmation: Boolean = false) {
    /**
     * label is a string resource id. Only UNFRIEND and BLOCK set needsConfirmation.
     */
    ADD(R.string.friends_action_add),
    ACCEPT(R.string.friends_action_accept),
    DECLINE(R.string.friends_action_decline),
    CANCEL(R.string.friends_action_cancel),
    UNFRIEND(R.string.friends_action_unfriend, needsConfirmation = true),
    BLOCK(R.string.friends_action_block, needsConfirmation = true);

    /**
     * Relations are matched as exact strings; BLOCK is the one action offered for every known
     * relation.
     */
    companion object {
        /** The actions offered for the given friend relation. */
        fun forRelation(relation: String): List<ProfileAction> = when (relation) {
            "received" -> listOf(ACCEPT, DECLINE, BLOCK)
            "friends" -> listOf(UNFRIEND, BLOCK)
            "none" -> listOf(ADD, BLOCK)
            "sent" -> listOf(CANCEL, BLOCK)
            // Any other relation offers no actions.
            else -> emptyList()
        }
    }
}
