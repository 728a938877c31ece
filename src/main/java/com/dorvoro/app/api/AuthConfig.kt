package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Public auth configuration — drives which sign-in entry points are shown.
 * Parsed leniently: unknown fields are ignored, missing fields take locked-down
 * defaults, and an unreadable body falls back to [CLOSED].
 */
@Serializable
data class AuthConfig(
    /** One of [SIGNUP_OPEN], [SIGNUP_INVITE_ONLY], [SIGNUP_CLOSED]. */
    @SerialName("signup_mode") val signupMode: String = SIGNUP_CLOSED,
    /** Whether an invite-only instance will accept access requests. */
    @SerialName("allow_requests") val allowRequests: Boolean = false,
) {
    /** The sign-in entry points to render for this configuration. */
    val entries: SignUpEntries
        get() = when (signupMode) {
            // Any unrecognised mode, including [SIGNUP_CLOSED], falls to the else branch and shows
            // no entries.
            SIGNUP_OPEN -> SignUpEntries(SignUpEntries.Register.CREATE, invite = true)
            // Invite-only always offers an invite entry; only the register button depends on
            // `allowRequests`.
            SIGNUP_INVITE_ONLY -> SignUpEntries(
                if (allowRequests) SignUpEntries.Register.REQUEST else SignUpEntries.Register.NONE,
                invite = true,
            )
            else -> SignUpEntries(SignUpEntries.Register.NONE, invite = false)
        }

    companion object {
        const val SIGNUP_OPEN = "open"
        const val SIGNUP_INVITE_ONLY = "invite_only"
        const val SIGNUP_CLOSED = "closed"

        /** The safe fallback — no sign-up, no invite, no requests. */
        val CLOSED = AuthConfig()

        /**
         * Unknown keys are tolerated, but a null or wrong-typed field fails decoding, so the whole
         * body falls back to [CLOSED].
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Parses a config body, falling back to [CLOSED] if it can't be read. */
        fun parse(body: String?): AuthConfig =
            body?.let { runCatching { json.decodeFromString<AuthConfig>(it) }.getOrNull() } ?: CLOSED
    }
}
