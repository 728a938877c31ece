package com.dorvoro.app.ui

import com.dorvoro.app.R
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.SocialFailure

/** The words for a failed social call. */
object FailureText {
    /** The string for the failure's kind. */
    fun resFor(failure: SocialFailure): Int = when (failure.kind) {
        FailureKind.NOT_FOUND -> R.string.friends_error_not_found
        FailureKind.INVITE_INVALID -> R.string.friends_error_invite_invalid
        FailureKind.SIGNED_OUT -> R.string.friends_error_signed_out
        FailureKind.NOT_ACTIVE -> R.string.friends_error_not_active
        FailureKind.READ_ONLY -> R.string.friends_error_read_only
        FailureKind.TOO_MANY -> R.string.friends_error_too_many
        FailureKind.SIGNUP_CLOSED -> R.string.friends_error_signup_closed
        FailureKind.INVITE_QUOTA -> R.string.friends_error_invite_quota
        FailureKind.REJECTED -> R.string.friends_error_rejected
        FailureKind.OFFLINE -> R.string.friends_error_offline
        FailureKind.OTHER -> R.string.friends_error_other
    }

    /** Whether the failure carries the server's own words for the user: refused input, an inactive account, a bad invite or the invite quota. */
    fun usesServerMessage(failure: SocialFailure): Boolean = !failure.message.isNullOrBlank() && failure.kind in SERVER_WORDED

    private val SERVER_WORDED = setOf(
        FailureKind.REJECTED, FailureKind.NOT_ACTIVE, FailureKind.INVITE_INVALID, FailureKind.INVITE_QUOTA,
    )
}
