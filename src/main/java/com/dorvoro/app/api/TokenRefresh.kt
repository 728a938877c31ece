package com.dorvoro.app.api

/**
 * Pure decision logic behind the OAuth access-token refresh, kept free of
 * OkHttp / Android. [TokenAuthenticator] wires these decisions to the network
 * and persistence.
 */
object TokenRefresh {
    /** What the Authenticator should do in response to a 401. */
    enum class Action { RETRY_WITH_CURRENT, REFRESH, END_SESSION, GIVE_UP }

    /** How many 401s we tolerate on one request before giving up. */
    private const val MAX_ATTEMPTS = 3

    /**
     * @param sentToken  the bearer token OkHttp attached to the 401'd request
     * @param current    the credentials currently stored, or null if signed out
     * @param attempt    how many times this request has now been responded to
     */
    fun onUnauthorized(sentToken: String?, current: Credentials?, attempt: Int): Action = when {
        // Checked first, so the branches below can dereference current.
        current == null -> Action.GIVE_UP
        // Bounds RETRY_WITH_CURRENT loops too: a fourth 401 on one request always gives up.
        attempt > MAX_ATTEMPTS -> Action.GIVE_UP
        // The stored token differs from the one sent — retry with the stored one.
        sentToken != current.accessToken -> Action.RETRY_WITH_CURRENT
        current.refreshToken == null -> Action.END_SESSION
        // Refresh only on the first 401; at attempt 2 with the same token the refreshed token was
        // itself refused.
        attempt == 1 -> Action.REFRESH
        // Still 401 after a retry with the current token; stop.
        else -> Action.END_SESSION
    }

    /** Result of a refresh-token exchange. */
    sealed interface Outcome {
        data class Refreshed(val tokens: OAuth.Tokens) : Outcome
        /** Refresh token rejected by the server — sign out. */
        data object Rejected : Outcome
        /** Transient failure (network / server / other status) — keep the session. */
        data object Unreachable : Outcome
    }

    /** Classify a `/oauth/token` HTTP response. */
    fun classify(status: Int, body: String?): Outcome = when (status) {
        // A 200 with an unparseable body is treated as transient, so the session is kept.
        200 -> OAuth.parseTokens(body)?.let { Outcome.Refreshed(it) } ?: Outcome.Unreachable
        400, 401 -> Outcome.Rejected  // credential rejected
        else -> Outcome.Unreachable   // any other status — transient, don't sign out
    }

    /** Snapshot of the credentials the Authenticator acts on. */
    data class Credentials(val accessToken: String, val refreshToken: String?)
}
