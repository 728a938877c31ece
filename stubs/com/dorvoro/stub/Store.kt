// Stands in for the Dorvoro server's database: the stand-in's state, in memory (users, tokens, OAuth
// clients and codes, invites, server settings, the published app release).
package com.dorvoro.stub

import com.dorvoro.app.api.OAuth
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.Base64

class Store {
    /** The server's clock; tests may move it to expire tokens, codes and invites. */
    var clock: Clock = Clock.systemUTC()
    val now: Instant get() = clock.instant()

    // ---- server settings (GET /api/auth/config) ----
    /** `open`, `invite_only` or `closed`. */
    var signupMode = "open"
    /** Whether an invite-only server takes access requests (accounts then wait as `pending_approval`). */
    var allowRequests = false

    private var lastId = 0L
    fun nextId(): Long = ++lastId

    /** Everything users record, share and say to each other. */
    val content = Content(this)

    // ---- users ----

    /** [status]: `active`, `pending_verification`, `pending_approval`, `suspended`, `deleting`, `deleted`. */
    class User(
        val id: Long,
        var username: String,
        var password: String,
        var displayName: String? = null,
        var status: String = "active",
        var email: String? = null,
        var invitedBy: Long? = null,
        var verificationMails: Int = 0,
    )

    val users = LinkedHashMap<Long, User>()

    @Synchronized
    fun createUser(
        username: String,
        password: String,
        displayName: String? = null,
        status: String = "active",
        email: String? = null,
    ): User {
        require(userByName(username) == null) { "username $username is taken" }
        return User(nextId(), username, password, displayName, status, email).also { users[it.id] = it }
    }

    /** Usernames are unique ignoring case. */
    fun userByName(username: String): User? = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }

    fun login(username: String, password: String): User? = userByName(username.trim())?.takeIf { it.password == password }

    // ---- tokens ----

    class Token(
        val value: String,
        val userId: Long,
        val refresh: Boolean,
        val expiresAt: Instant?,
        /** Tokens issued together (and their rotations) share a grant; revoking a refresh token ends it. */
        val grant: Long,
        val clientId: String?,
    )

    val tokens = HashMap<String, Token>()

    /** A bearer token for [user] that needs no OAuth; [ttl] null means it never expires. */
    @Synchronized
    fun issueAccessToken(user: User, token: String = randomToken(), ttl: Duration? = null): String {
        tokens[token] = Token(token, user.id, false, ttl?.let { now + it }, nextId(), null)
        return token
    }

    /** A new access + refresh token pair, as `/oauth/token` answers it. */
    @Synchronized
    fun issueTokens(user: User, clientId: String? = null, grant: Long = nextId(), accessTtl: Duration = ACCESS_TTL): OAuth.Tokens {
        val access = Token(randomToken(), user.id, false, now + accessTtl, grant, clientId)
        val refresh = Token(randomToken(), user.id, true, null, grant, clientId)
        tokens[access.value] = access
        tokens[refresh.value] = refresh
        return OAuth.Tokens(access.value, refresh.value, accessTtl.seconds)
    }

    /** The user an unexpired access token belongs to. */
    fun userForAccessToken(token: String): User? =
        tokens[token]?.takeIf { !it.refresh && (it.expiresAt == null || it.expiresAt > now) }?.let { users[it.userId] }

    /** Rotates a refresh token: the old one stops working, a new pair is issued; null when unknown. */
    @Synchronized
    fun refresh(refreshToken: String, clientId: String?): OAuth.Tokens? {
        val old = tokens[refreshToken]?.takeIf { it.refresh } ?: return null
        if (clientId != null && old.clientId != null && clientId != old.clientId) return null
        val user = users[old.userId] ?: return null
        tokens.remove(refreshToken)
        return issueTokens(user, old.clientId, old.grant)
    }

    /** Revokes a token; a refresh token takes the access tokens of its grant with it. */
    @Synchronized
    fun revoke(token: String) {
        val t = tokens.remove(token) ?: return
        if (t.refresh) tokens.values.removeIf { it.grant == t.grant }
    }

    // ---- OAuth clients and authorization codes ----

    class Client(val id: String, val name: String?, val redirectUris: List<String>)

    class AuthCode(
        val code: String,
        val clientId: String,
        val redirectUri: String,
        val userId: Long,
        val challenge: String,
        val expiresAt: Instant,
    )

    val clients = HashMap<String, Client>()
    val codes = HashMap<String, AuthCode>()

    @Synchronized
    fun registerClient(name: String?, redirectUris: List<String>): Client =
        Client(randomToken(), name, redirectUris).also { clients[it.id] = it }

    @Synchronized
    fun newCode(clientId: String, redirectUri: String, user: User, challenge: String): String =
        AuthCode(randomToken(), clientId, redirectUri, user.id, challenge, now + CODE_TTL).also { codes[it.code] = it }.code

    /** Takes a code once; null when unknown, used or expired. */
    @Synchronized
    fun takeCode(code: String): AuthCode? = codes.remove(code)?.takeIf { it.expiresAt > now }

    // ---- invites ----

    class Invite(val token: String, val inviterId: Long, val maxUses: Int?, val expiresAt: Instant?, var uses: Int = 0, val id: Long = 0, val createdAt: Instant? = null)

    val invites = LinkedHashMap<String, Invite>()

    @Synchronized
    fun createInvite(inviter: User, maxUses: Int? = 1, ttl: Duration? = Duration.ofDays(7), token: String = randomToken()): Invite =
        Invite(token, inviter.id, maxUses, ttl?.let { now + it }, id = nextId(), createdAt = now).also { invites[token] = it }

    /** An invite that can still be used: known, not expired, uses left, inviter still there. */
    fun validInvite(token: String): Invite? = invites[token]?.takeIf {
        (it.expiresAt == null || it.expiresAt > now) && (it.maxUses == null || it.uses < it.maxUses) &&
            users[it.inviterId]?.status == "active"
    }

    @Synchronized
    fun redeemInvite(invite: Invite, user: User) {
        invite.uses++
        user.invitedBy = invite.inviterId
    }

    // ---- app release ----

    class Release(val versionCode: Long, val versionName: String, val changelog: String, val apk: ByteArray) {
        val size: Long get() = apk.size.toLong()
        val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }

    val releases = LinkedHashMap<Long, Release>()

    /** Publishes an APK; the newest version code is what `GET /api/app/android/latest` offers. */
    @Synchronized
    fun publishRelease(versionCode: Long, versionName: String, apk: ByteArray, changelog: String = ""): Release =
        Release(versionCode, versionName, changelog, apk).also { releases[versionCode] = it }

    fun latestRelease(): Release? = releases.values.maxByOrNull { it.versionCode }

    companion object {
        val ACCESS_TTL: Duration = Duration.ofHours(1)
        val CODE_TTL: Duration = Duration.ofMinutes(10)
        private val random = SecureRandom()

        /** 32 random bytes, base64url without padding. */
        fun randomToken(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    }
}
