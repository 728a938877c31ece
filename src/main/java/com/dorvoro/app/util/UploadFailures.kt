package com.dorvoro.app.util

import com.dorvoro.app.api.ApiError
import com.dorvoro.app.data.PhotoUploader
import java.io.IOException

/**
 * Turns whatever an upload threw into the failure the drawer shows. This is the one place to
 * decide what a failure looks like, so every row describes it the same way.
 */
object UploadFailures {

    /**
     * Branches are tried in order, so the uploader's own exceptions are checked before the
     * catch-all IOException branch.
     */
    fun classify(error: Throwable?): UploadFailure = when (error) {
        null -> UploadFailure.Unknown(null)
        is PhotoUploader.PhotoUnreadableException -> UploadFailure.Unreadable
        is PhotoUploader.PhotoRefusedException -> when (error.status) {
            // Both 401 and 403 are shown as signed out.
            401, 403 -> UploadFailure.SignedOut
            413 -> UploadFailure.TooLarge
            else -> UploadFailure.Refused(error.status, error.detail)
        }
        is IOException -> UploadFailure.NoConnection
        else -> UploadFailure.Unknown(error.message ?: error.javaClass.simpleName)
    }

    /** The server's own words for why a response was refused, or null when there were none. */
    fun detailFrom(body: String?): String? =
        ApiError.parse(body)?.let { it.message ?: it.code }
}
