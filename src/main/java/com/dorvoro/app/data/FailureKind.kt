package com.dorvoro.app.data

/** What went wrong, as far as the UI cares. */
enum class FailureKind {
    /**
     * EmailVerification maps only TOO_MANY, OFFLINE and SIGNED_OUT; every other kind becomes
     * FAILED there.
     */
    NOT_FOUND,
    INVITE_INVALID,
    SIGNED_OUT,
    NOT_ACTIVE,
    READ_ONLY,
    TOO_MANY,
    SIGNUP_CLOSED,
    INVITE_QUOTA,
    REJECTED,
    OFFLINE,
    OTHER,
}
