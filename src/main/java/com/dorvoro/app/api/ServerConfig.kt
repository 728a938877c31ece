package com.dorvoro.app.api

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The stored server session: credentials, account identity and OAuth client
 * state, kept in encrypted preferences. The server address is a constant, not
 * something the user picks. See [ServerHosts].
 */
object ServerConfig {
    private const val PREFS_FILE = "server_config"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "api_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_CLIENT_SERVER = "oauth_client_server"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_ACCOUNT_STATUS = "account_status"
    private const val KEY_ACCOUNT_EMAIL = "account_email"
    private const val KEY_OFFER_UPLOAD = "offer_upload"
    private const val KEY_PENDING_STATE = "pending_state"
    private const val KEY_PENDING_VERIFIER = "pending_verifier"
    private const val KEY_DATABASE = "database_file"
    private const val KEY_CLIENT_ID = "oauth_client_id"
    private const val KEY_SESSION_ENDED = "session_ended"

    /**
     * The session as the rest of the app may ask about it.
     */
    sealed interface Session {
        data object SignedOut : Session
        data class SignedIn(
            val username: String?,
            val status: AccountStatus,
            // The address the server has for this account, null when it has none.
            val email: String? = null,
        ) : Session

        /**
         * Signed in and then refused: the stored credentials were dropped. Keeps the
         * username so a sign in can pre-fill, while letting every guard treat the
         * user as signed out.
         */
        data class Ended(val username: String?) : Session
    }

    /**
     * Stays SignedOut until the store is first opened; callers reach it through session(), which
     * opens the store first.
     */
    private val session = MutableStateFlow<Session>(Session.SignedOut)

    /**
     * Written once inside the lock and read outside it, so it must be volatile for the unlocked
     * fast path to see a fully opened instance.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    private fun prefs(context: Context): SharedPreferences {
        // Double-checked: the fast path skips the lock once the store is open; the second check
        // inside stops two threads both creating it.
        prefs?.let { return it }
        synchronized(this) {
            prefs?.let { return it }
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val opened = EncryptedSharedPreferences.create(
                context.applicationContext,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // Settle the host before the instance is shared, so every consumer
            // reads the current one.
            pinServer(opened)
            // Published only after pinServer, so a thread on the fast path never gets a store
            // whose address or credentials are still unsettled.
            prefs = opened
            // Seed the flow from the store now that it is open, so a signed-in
            // user does not appear signed out until something re-reads it.
            session.value = readSession(opened)
            return opened
        }
    }

    /**
     * Rewrites a stored server address that is not the current one. Credentials
     * stored against another server end the session. See [ServerHosts].
     */
    private fun pinServer(p: SharedPreferences) {
        val stored = p.getString(KEY_BASE_URL, null)
        val signedIn = !p.getString(KEY_TOKEN, null).isNullOrEmpty()
        val pin = ServerHosts.pin(stored, signedIn)
        // Nothing is written when the stored address is already exactly the current one.
        if (!pin.rewrite && !pin.endSession) return

        // Committed synchronously so the settled address and any dropped credentials are on disk
        // before the store is handed out.
        p.edit(commit = true) {
            putString(KEY_BASE_URL, ServerHosts.SERVER_URL)
            // The client id belongs to whatever issued it. Carry it over only when
            // it was issued by the stored server.
            if (!pin.endSession && stored != null && p.getString(KEY_CLIENT_SERVER, null) == stored) {
                putString(KEY_CLIENT_SERVER, ServerHosts.SERVER_URL)
            }
            // Marked Ended rather than cleared, so readSession keeps the username for pre-fill.
            if (pin.endSession) {
                remove(KEY_TOKEN)
                remove(KEY_REFRESH_TOKEN)
                putBoolean(KEY_SESSION_ENDED, true)
            }
        }
    }

    fun session(context: Context): StateFlow<Session> {
        prefs(context) // seeds the flow from the stored credentials on first use
        return session.asStateFlow()
    }

    private fun readSession(p: SharedPreferences): Session {
        // The token is the credential and the username is only display: without a
        // token nothing usable is signed in.
        if (!p.getString(KEY_TOKEN, null).isNullOrEmpty()) {
            return Session.SignedIn(
                username = p.getString(KEY_USERNAME, null),
                status = AccountStatus.from(p.getString(KEY_ACCOUNT_STATUS, null)),
                email = p.getString(KEY_ACCOUNT_EMAIL, null),
            )
        }
        // No credential, but the session was ended rather than signed out. Keep
        // the username so the sign-in screen can pre-fill it.
        if (p.getBoolean(KEY_SESSION_ENDED, false)) {
            return Session.Ended(username = p.getString(KEY_USERNAME, null))
        }
        return Session.SignedOut
    }

    /**
     * Re-reads the stored credentials into [session].
     */
    private fun publish(context: Context) {
        session.value = readSession(prefs(context))
    }

    /**
     * The address every call is made against. Constant.
     */
    fun baseUrl(context: Context): String = ServerHosts.SERVER_URL

    /** The stored API token, if any. */
    fun token(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun credentials(context: Context): TokenRefresh.Credentials? {
        val p = prefs(context)
        // An empty token counts as none, the same as in readSession and isConfigured.
        val access = p.getString(KEY_TOKEN, null)?.takeIf { it.isNotEmpty() } ?: return null
        return TokenRefresh.Credentials(access, p.getString(KEY_REFRESH_TOKEN, null))
    }

    /** The signed-in account's server id. Null when none is recorded. */
    fun userId(context: Context): Long? = prefs(context).getLong(KEY_USER_ID, -1L).takeIf { it >= 0 }

    /**
     * The current account's own game file, or the shared default when none is
     * recorded.
     */
    fun databaseFile(context: Context): String = prefs(context).getString(KEY_DATABASE, null) ?: "geogame.db"

    /**
     * Set the API token by hand, for adopting an existing raw token.
     *
     * The token is trimmed because pasting one with trailing whitespace would make
     * every later call fail. Trimming is the whole of the validation: the server
     * adjudicates the rest.
     */
    fun setToken(context: Context, token: String?) {
        prefs(context).edit(commit = true) {
            // For example "  abc\n" is stored as "abc"; a null or blank token becomes null, and
            // putString with null removes the key.
            putString(KEY_TOKEN, token?.trim().orEmpty().ifEmpty { null })
            // A hand-typed token is a raw credential with no refresh token behind it.
            remove(KEY_REFRESH_TOKEN)
            // Nothing ended a session here; whatever was there was replaced by choice.
            putBoolean(KEY_SESSION_ENDED, false)
        }
        ApiClient.invalidate()
        publish(context)
    }

    /** True once a token is stored. */
    fun isConfigured(context: Context): Boolean {
        return !token(context).isNullOrEmpty()
    }

    /**
     * Stores freshly renewed credentials without firing [publish] or touching the
     * persisted account.
     */
    fun storeTokens(context: Context, tokens: OAuth.Tokens) {
        // A null refresh token removes the stored one. No publish is needed: readSession reads
        // only whether a token exists plus identity fields, and these are untouched.
        prefs(context).edit().putString(KEY_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken).commit()
    }

    /** The server rejected the credentials and they could not be renewed. */
    fun endSession(context: Context) {
        val p = prefs(context)
        // Already without a token, so a repeated refusal neither re-publishes nor turns a plain
        // sign-out into Ended.
        if (p.getString(KEY_TOKEN, null).isNullOrEmpty()) return
        p.edit(commit = true) {
            remove(KEY_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            putBoolean(KEY_SESSION_ENDED, true)
        }
        publish(context)
    }

    /**
     * Stores tokens plus the signed-in identity, and offers a cloud upload once.
     */
    fun signIn(context: Context, tokens: OAuth.Tokens, me: MeDto, databaseFile: String) {
        prefs(context).edit(commit = true) {
            putString(KEY_TOKEN, tokens.accessToken)
            putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            putLong(KEY_USER_ID, me.id)
            putString(KEY_USERNAME, me.username)
            putString(KEY_ACCOUNT_STATUS, me.status)
            putString(KEY_ACCOUNT_EMAIL, me.email)
            putString(KEY_DATABASE, databaseFile)
            putBoolean(KEY_SESSION_ENDED, false)
            putBoolean(KEY_OFFER_UPLOAD, true)
        }
        ApiClient.invalidate()
        publish(context)
    }

    /**
     * Records who the stored token belongs to without disturbing anything else.
     * A different, already known account is never written over; switching
     * accounts goes through [signIn].
     */
    fun identify(context: Context, me: MeDto) {
        val p = prefs(context)
        val known = p.getLong(KEY_USER_ID, -1L)
        // A recorded id of another account blocks the write; no recorded id (-1) or the same id
        // lets it through.
        if (known >= 0 && known != me.id) return

        p.edit(commit = true) {
            putLong(KEY_USER_ID, me.id)
            putString(KEY_USERNAME, me.username)
            putString(KEY_ACCOUNT_STATUS, me.status)
            putString(KEY_ACCOUNT_EMAIL, me.email)
        }
        publish(context)
    }

    /**
     * Refreshes status and e-mail for the identity we already know, and does
     * nothing for anyone else.
     */
    fun refreshAccount(context: Context, me: MeDto) {
        val p = prefs(context)
        // Defaulting to me.id makes a missing id count as a match, so the status and e-mail are
        // still written when no identity is recorded.
        if (p.getLong(KEY_USER_ID, me.id) != me.id) return

        p.edit(commit = true) {
            putString(KEY_ACCOUNT_STATUS, me.status)
            putString(KEY_ACCOUNT_EMAIL, me.email)
        }
        publish(context)
    }

    /** The signed-in account's status, or UNKNOWN when not signed in. */
    fun accountStatus(context: Context): AccountStatus {
        // Going through session() opens and seeds the store first, so this does not report UNKNOWN
        // for a stored sign-in.
        val signedIn = session(context).value as? Session.SignedIn
        return signedIn?.status ?: AccountStatus.UNKNOWN
    }

    fun signOut(context: Context) {
        prefs(context).edit(commit = true) {
            remove(KEY_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_USER_ID)
            remove(KEY_USERNAME)
            remove(KEY_ACCOUNT_STATUS)
            remove(KEY_ACCOUNT_EMAIL)
            // Removing the ended flag and username makes readSession return SignedOut, not Ended.
            remove(KEY_SESSION_ENDED)
            remove(KEY_OFFER_UPLOAD)
            // The next sign in may be someone else's; it must not inherit this
            // account's game file. The file itself is not deleted.
            remove(KEY_DATABASE)
        }
        ApiClient.invalidate()
        publish(context)
    }

    /**
     * Returns true — once — if the user has just signed in and should be asked to
     * back up their local games. Clears the flag, so the prompt fires only on the
     * sign-in that caused it.
     */
    fun consumeUploadOffer(context: Context): Boolean {
        val p = prefs(context)
        val pending = p.getBoolean(KEY_OFFER_UPLOAD, false)
        // Applied asynchronously, but the in-memory value changes at once, so a second call in
        // this process already returns false.
        if (pending) p.edit { putBoolean(KEY_OFFER_UPLOAD, false) }
        return pending
    }

    /** The stored OAuth client_id, reused only against the server that issued it. */
    fun clientId(context: Context, baseUrl: String): String? {
        val p = prefs(context)
        // The id and its issuer are checked together; either missing or a mismatch gives null.
        val stored = p.getString(KEY_CLIENT_ID, null) ?: return null
        // A client_id is only meaningful to the server that issued it.
        if (p.getString(KEY_CLIENT_SERVER, null) != baseUrl) return null
        return stored
    }

    fun setClientId(context: Context, baseUrl: String, clientId: String) {
        prefs(context).edit(commit = true) {
            putString(KEY_CLIENT_ID, clientId)
            putString(KEY_CLIENT_SERVER, baseUrl)
        }
    }

    /** The in-flight sign-in's CSRF state and PKCE verifier, which must survive the browser round trip. */
    fun savePendingSignIn(context: Context, state: String, verifier: String) {
        prefs(context).edit(commit = true) {
            putString(KEY_PENDING_STATE, state)
            putString(KEY_PENDING_VERIFIER, verifier)
        }
    }

    /** Consumes the pending sign-in, returning (state, verifier). Null if none was started. */
    fun takePendingSignIn(context: Context): Pair<String, String>? {
        val p = prefs(context)
        val state = p.getString(KEY_PENDING_STATE, null)
        val verifier = p.getString(KEY_PENDING_VERIFIER, null)
        // Both keys are cleared even when only one was present, so a half-stored pair is discarded
        // and a second call returns null.
        p.edit(commit = true) {
            remove(KEY_PENDING_STATE)
            remove(KEY_PENDING_VERIFIER)
        }
        return if (state != null && verifier != null) state to verifier else null
    }
}
