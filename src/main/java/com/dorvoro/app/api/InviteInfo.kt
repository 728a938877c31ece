/*
 * Deserializes invite details from JSON with kotlinx.serialization, mapping snake_case keys; a
 * missing signup_mode becomes "closed".
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteInfo(
    val inviter: Inviter,
    @SerialName("signup_mode") val signupMode: String = "closed",
) {
    @Serializable
    data class Inviter(
        val username: String,
        @SerialName("display_name") val displayName: String? = null,
    ) {
        /**
         * A null or blank display name, such as "  ", falls back to username.
         */
        val shownName: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
    }
}
