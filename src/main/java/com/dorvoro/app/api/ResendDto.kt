package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * Optional body from a resend; `status` may be [ALREADY_VERIFIED].
 */
@Serializable
data class ResendDto(
    val status: String? = null,
) {
    companion object {
        /**
         * Matched against the raw `status` string, so spelling and case must match exactly.
         */
        const val ALREADY_VERIFIED = "already_verified"
    }
}
