package com.dorvoro.app.api

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.Request

/**
 * OAuth 2.0 Authorization Code + PKCE (RFC 7636) with dynamic client registration, kept Android-free
 * so it can be unit-tested on the JVM.
 */
object OAuth {
    const val SCOPES = "read write"

    /** The client name sent at registration. */
    const val CLIENT_NAME = "Dorvoro for Android"

    /** The Custom Tabs return URI: the app's own `applicationId` scheme. */
    fun redirectUri(applicationId: String): String = "$applicationId://oauth/callback"

    private val json = Json { ignoreUnknownKeys = true }

    // ---- PKCE + state ----

    /** A fresh PKCE verifier — 32 random bytes, base64url-encoded with no padding. */
    fun newVerifier(random: SecureRandom = SecureRandom()): String =
        ByteArray(32).also(random::nextBytes).base64Url()

    /** A fresh CSRF `state` — 16 random bytes, base64url-encoded. */
    fun newState(random: SecureRandom = SecureRandom()): String =
        ByteArray(16).also(random::nextBytes).base64Url()

    /** PKCE challenge = base64url(SHA-256(verifier)). */
    fun challenge(verifier: String): String =
        MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)).base64Url()

    // ---- URLs ----

    /** The `/oauth/authorize` path+query the signed-in user is bounced to (also the `?next` for the web). */
    fun authorizePath(clientId: String, redirectUri: String, state: String, challenge: String): String =
        "/oauth/authorize?" + query(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            "scope" to SCOPES,
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
        )

    /**
     * The web registration URL: `<base>/register?next=<authorizePath>`, so the browser resumes the
     * OAuth handshake once the account exists.
     */
    fun registerUrl(baseUrl: String, authorizePath: String): String =
        baseUrl + "/register?" + query("next" to authorizePath)

    /**
     * The per-invite register URL, with `next` resuming the OAuth handshake. The token is
     * percent-encoded so a pasted value can't inject into the path.
     */
    fun inviteUrl(baseUrl: String, token: String, authorizePath: String): String =
        baseUrl + "/invite/" + encode(token) + "?" + query("next" to authorizePath)

    private val TOKEN_RE = Regex("[A-Za-z0-9_-]+")

    /**
     * Extract the invite token from pasted input — a bare token or a full invite URL (matched from the
     * path, or else the `invite` query param). A URL with no match yields null (the import is ignored,
     * not mis-read); a bare token passes through unchanged if it matches [TOKEN_RE].
     */
    fun inviteToken(input: String): String? {
        val s = input.trim()
        if (s.isEmpty()) return null
        val uri = runCatching { URI(s) }.getOrNull()
        return if (uri?.scheme != null) {
            val path = uri.rawPath ?: ""
            Regex("/invite/([^/]+)").find(path)?.groupValues?.get(1)?.let { return decode(it) }
            val q = uri.rawQuery
            if (q != null) {
                for (pair in q.split('&')) {
                    val parts = pair.split('=', limit = 2)
                    val value = parts.getOrNull(1)
                    if (parts[0] == "invite" && !value.isNullOrBlank()) return decode(value)
                }
            }
            null
        } else {
            if (TOKEN_RE.matches(s)) s else null
        }
    }

    /** `POST /oauth/revoke` — form body with the token and the client id. */
    fun revokeRequest(baseUrl: String, clientId: String, token: String): Request =
        Request.Builder()
            .url("$baseUrl/oauth/revoke")
            .post(FormBody.Builder().add("token", token).add("client_id", clientId).build())
            .build()

    // ---- Callback ----

    sealed interface Callback {
        data class Code(val code: String) : Callback
        data object Denied : Callback
        data class Failed(val error: String) : Callback
        data object Mismatch : Callback
    }

    /**
     * Apply the security checks to a callback and return the auth code, or why it was rejected.
     * `param` looks up a query parameter; `state` is what we sent; `baseUrl` is the server base URL,
     * whose host an optional issuer parameter must share.
     */
    fun parseCallback(param: (String) -> String?, state: String?, baseUrl: String?): Callback {
        if (state.isNullOrEmpty() || param("state") != state) return Callback.Mismatch
        param("iss")?.let { iss ->
            if (baseUrl != null && host(iss) != host(baseUrl)) return Callback.Mismatch
        }
        param("error")?.let { return if (it == "access_denied") Callback.Denied else Callback.Failed(it) }
        val code = param("code")
        return if (!code.isNullOrEmpty()) Callback.Code(code) else Callback.Failed("no_code")
    }

    /** Lowercased host mapped through [ServerHosts.identity]; null if the URL has no parseable host. */
    private fun host(url: String): String? =
        runCatching { URI(url.trim()).host?.lowercase() }.getOrNull()?.let { ServerHosts.identity(it) }

    // ---- Decoding ----

    @Serializable
    data class Tokens(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long? = null,
    )

    @Serializable
    data class RegisteredClient(@SerialName("client_id") val clientId: String)

    /** Decode a token-endpoint response — a non-blank `access_token` is required, anything else tolerated. */
    fun parseTokens(body: String?): Tokens? =
        body?.let { runCatching { json.decodeFromString<Tokens>(it) }.getOrNull() }?.takeIf { it.accessToken.isNotBlank() }

    /** Decode a registration (RFC 7591) response — only a non-blank `client_id` is needed. */
    fun parseClient(body: String?): RegisteredClient? =
        body?.let { runCatching { json.decodeFromString<RegisteredClient>(it) }.getOrNull() }?.takeIf { it.clientId.isNotBlank() }

    // ---- dynamic client registration (RFC 7591) ----

    /** The registration body: the client name and its single redirect URI. */
    fun registrationBody(redirectUri: String): String =
        """{"client_name":"$CLIENT_NAME","redirect_uris":["$redirectUri"]}"""

    // ---- helpers ----

    private fun query(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> encode(k) + "=" + encode(v) }

    /** Percent-encode for a query value. */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    /** Percent-decode a token taken from a URL. */
    private fun decode(value: String): String =
        URLDecoder.decode(value, Charsets.UTF_8.name())

    private fun ByteArray.base64Url(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(this)
}
