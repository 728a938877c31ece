package com.dorvoro.app.util

/** Why a photo upload stopped, as the drawer explains it. */
sealed interface UploadFailure {

    /** The server refused the upload as not signed in (401 or 403). */
    data object SignedOut : UploadFailure

    /** The phone could not reach Dorvoro at all. */
    data object NoConnection : UploadFailure

    /** The shot or its pin would not read back off the device. */
    data object Unreadable : UploadFailure

    /** The server refused the picture as too large (413). */
    data object TooLarge : UploadFailure

    /**
     * Every other refusal. [detail] is the server's own sentence where there was one, which is
     * the right thing to show a person who sees the drawer.
     */
    data class Refused(val status: Int, val detail: String?) : UploadFailure

    /** Anything else; [label] is the error's message, or its class name when it had none. */
    data class Unknown(val label: String?) : UploadFailure
}
