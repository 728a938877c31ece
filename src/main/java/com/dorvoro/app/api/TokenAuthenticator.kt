package com.dorvoro.app.api

import android.content.Context
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp [Authenticator]: on a 401 it refreshes the OAuth access token via the
 * refresh-token grant at most once and replays the request. A rejected refresh
 * clears the session; a *transient* failure (network / server error) keeps the
 * refresh token and lets the request fail — see [TokenRefresh.Outcome.Unreachable].
 */
class TokenAuthenticator(
    private val context: Context,
) : Authenticator {

    private companion object {
        /** Serializes concurrent 401s so only one refresh runs at a time. */
        private val LOCK = Any()
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
        // Counts this response plus its priorResponse chain, so the first 401 gives 1 and a 401
        // after one replay gives 2.
        val attempt = generateSequence(response) { it.priorResponse }.count()
        synchronized(LOCK) {
            // Read under the lock so a refresh that another thread just finished is seen, and this
            // call replays instead of refreshing again.
            val current = ServerConfig.credentials(context)
            return when (TokenRefresh.onUnauthorized(sent, current, attempt)) {
                TokenRefresh.Action.GIVE_UP -> null
                TokenRefresh.Action.END_SESSION -> {
                    ServerConfig.endSession(context)
                    null
                }
                // Non-null here because onUnauthorized returns GIVE_UP when there are no stored
                // credentials.
                TokenRefresh.Action.RETRY_WITH_CURRENT -> withToken(response.request, current!!.accessToken)
                // refreshToken is non-null here because onUnauthorized answers END_SESSION when it
                // is null.
                TokenRefresh.Action.REFRESH -> when (val outcome = refresh(current!!.refreshToken!!)) {
                    is TokenRefresh.Outcome.Refreshed -> {
                        // Stored before replaying so that threads waiting on the lock see the new
                        // token and take RETRY_WITH_CURRENT.
                        ServerConfig.storeTokens(context, outcome.tokens)
                        withToken(response.request, outcome.tokens.accessToken)
                    }
                    // Refresh token rejected — clear the session.
                    TokenRefresh.Outcome.Rejected -> {
                        ServerConfig.endSession(context)
                        null
                    }
                    // Transient (offline / server error) — keep the session;
                    // this request still fails.
                    TokenRefresh.Outcome.Unreachable -> null
                }
            }
        }
    }

    /** POST the refresh-token grant synchronously and classify the result. */
    private fun refresh(refreshToken: String): TokenRefresh.Outcome {
        val base = ServerConfig.baseUrl(context)
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .apply { ServerConfig.clientId(context, base)?.let { add("client_id", it) } }
            .build()
        val request = Request.Builder().url("$base/oauth/token").post(body).build()
        return try {
            ApiClient.anonymous().newCall(request).execute().use { resp ->
                TokenRefresh.classify(resp.code, resp.body?.string())
            }
        } catch (_: IOException) {
            // A network failure keeps the refresh token; only this request fails.
            TokenRefresh.Outcome.Unreachable
        }
    }

    private fun withToken(request: Request, token: String): Request =
        request.newBuilder().header("Authorization", "Bearer $token").build()
}
