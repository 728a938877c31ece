/*
 * Collects the known notification kind strings as compile-time constants; NotificationDto.kind is
 * a plain String, so kinds not listed here still decode.
 */
package com.dorvoro.app.api

object NotificationKinds {
    const val FRIEND_REQUEST = "friend_request"
    const val FRIEND_ACCEPTED = "friend_accepted"
    const val FRIEND_SHARED = "friend_shared"
    const val INVITE_USED = "invite_used"
    const val KUDOS = "kudos"
    const val COMMENT = "comment"
    const val MODERATION = "moderation"
}
