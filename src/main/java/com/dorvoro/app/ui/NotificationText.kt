package com.dorvoro.app.ui

import com.dorvoro.app.R

/**
 * Maps a notification's structured type to a string resource.
 *
 * The server sends a `kind` constant and the client is responsible for the words.
 */
object NotificationText {

    /**
     * A kind not listed here, including an empty or differently cased one, gets the generic
     * string. Matching is exact and case-sensitive.
     */
    fun resFor(kind: String): Int = when (kind) {
        "friend_request" -> R.string.notification_friend_request
        "friend_accepted" -> R.string.notification_friend_accepted
        "friend_shared" -> R.string.notification_friend_shared
        "invite_used" -> R.string.notification_invite_used
        "moderation" -> R.string.notification_moderation
        else -> R.string.notification_other
    }

    /**
     * What an *activity* line is about, by its own structured kind.
     *
     * For a comment, [hasExcerpt] picks the wording that goes with an excerpt.
     * Returns null for any other kind.
     */
    fun aboutItem(kind: String, hasExcerpt: Boolean): Int? = when (kind) {
        "kudos" -> R.string.notification_kudos
        "comment" -> if (hasExcerpt) R.string.notification_comment_excerpt
        else R.string.notification_comment
        else -> null
    }
}
