package com.dorvoro.app.data

/**
 * What asking the server to resend a verification turned into, as far as the user
 * who asked needs to know.
 */
enum class ResendOutcome {
    /** The server sent it. */
    SENT,

    /** The account is already verified; there is nothing to send. */
    ALREADY_VERIFIED,

    /** Too many requests for now. */
    TOO_MANY,

    /** The server does not support the request. */
    UNSUPPORTED,

    /** No connection. */
    OFFLINE,

    /** The user is signed out. */
    SIGNED_OUT,

    /** Any other failure. */
    FAILED,
}
