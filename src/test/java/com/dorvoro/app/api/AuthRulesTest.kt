/*
 * Plain JVM checks, with no Android runtime, of the pure functions behind sign-in and sessions.
 * They cover how an OAuth callback is classified against the expected state and issuer, and the
 * PKCE challenge. They also cover invite links and whether a stored server address is kept or
 * rewritten. The remaining checks trace what a 401 answer leads to, how a refresh reply is read
 * and how error bodies of different shapes become ApiError.
 */
package com.dorvoro.app.api

import com.dorvoro.app.api.OAuth.Callback
import com.dorvoro.app.api.TokenRefresh.Action
import com.dorvoro.app.api.TokenRefresh.Credentials
import com.dorvoro.app.api.TokenRefresh.Outcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sign-in, session and error rules the account jobs rest on. */
class AuthRulesTest {
    private val base = "https://dorvoro.example"

    @Test
    fun callbackIsCheckedForStateIssuerAndOutcome() {
        // Builds the callback query from pairs and hands over the map's get, so an absent key
        // reads as null. The expected state is always s1 and the server base is base.
        fun cb(vararg p: Pair<String, String>) = OAuth.parseCallback(p.toMap()::get, "s1", base)
        // The geo.example issuer passes although it differs from base; it is the host that
        // canonical maps onto base further down. An issuer on any other host makes the callback a
        // Mismatch even when the state matches.
        assertEquals(Callback.Code("c"), cb("state" to "s1", "code" to "c", "iss" to "https://geo.example"))
        assertEquals(Callback.Mismatch, cb("state" to "other", "code" to "c"))
        assertEquals(Callback.Mismatch, cb("state" to "s1", "code" to "c", "iss" to "https://evil.example"))
        // access_denied becomes Denied, any other error code is carried in Failed, and a matching
        // state with neither code nor error gives Failed("no_code").
        assertEquals(Callback.Denied, cb("state" to "s1", "error" to "access_denied"))
        assertEquals(Callback.Failed("server_error"), cb("state" to "s1", "error" to "server_error"))
        assertEquals(Callback.Failed("no_code"), cb("state" to "s1"))
    }

    @Test
    fun pkceAndInviteLinks() {
        // RFC 7636 appendix B
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", OAuth.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        assertTrue(OAuth.authorizePath("id", "app://oauth/callback", "s", "ch").contains("code_challenge_method=S256"))
        // The space in "tok 1" is percent-encoded as %20, and the authorize path goes after next=
        // as a query value.
        assertTrue(OAuth.inviteUrl(base, "tok 1", "/oauth/authorize?x").startsWith("$base/invite/tok%201?next="))
        // inviteToken takes the token from an /invite/ path segment, from an invite query
        // parameter or from bare text after trimming. A URL with neither, or text with a space
        // inside, gives null.
        assertEquals("Ab_9-x", OAuth.inviteToken("$base/invite/Ab_9-x?next=%2F"))
        assertEquals("q1", OAuth.inviteToken("$base/join?invite=q1"))
        assertEquals("Ab_9-x", OAuth.inviteToken("  Ab_9-x "))
        assertNull(OAuth.inviteToken("$base/routes/5"))
        assertNull(OAuth.inviteToken("not a token"))
    }

    @Test
    fun storedServerIsPinned() {
        val here = ServerHosts.SERVER_URL
        // pin(stored, hasCredentials): with nothing stored, the address is written and the session
        // kept; the current SERVER_URL is left alone. Another server is rewritten, and the session
        // is ended only when credentials are held.
        assertEquals(ServerHosts.Pin(rewrite = true, endSession = false), ServerHosts.pin(null, hasCredentials = true))
        assertEquals(ServerHosts.Pin(rewrite = false, endSession = false), ServerHosts.pin(here, hasCredentials = true))
        assertEquals(ServerHosts.Pin(rewrite = true, endSession = true), ServerHosts.pin("https://other.example", hasCredentials = true))
        assertEquals(ServerHosts.Pin(rewrite = true, endSession = false), ServerHosts.pin("https://other.example", hasCredentials = false))
        assertEquals("https://dorvoro.example/a", ServerHosts.canonical("https://geo.example/a"))
    }

    @Test
    fun unauthorizedAnswersAndRefreshOutcomes() {
        // onUnauthorized takes the token the failed call sent, the credentials held now and a
        // count. With no credentials it gives up. If the sent token differs from the current one,
        // the call is retried with the current token. If they match, the first count refreshes and
        // the second ends the session. Missing a refresh token also ends the session, and a stale
        // token at count 4 gives up.
        val creds = Credentials("a", "r")
        assertEquals(Action.GIVE_UP, TokenRefresh.onUnauthorized("a", null, 1))
        assertEquals(Action.RETRY_WITH_CURRENT, TokenRefresh.onUnauthorized("old", creds, 1))
        assertEquals(Action.REFRESH, TokenRefresh.onUnauthorized("a", creds, 1))
        assertEquals(Action.END_SESSION, TokenRefresh.onUnauthorized("a", creds, 2))
        assertEquals(Action.END_SESSION, TokenRefresh.onUnauthorized("a", Credentials("a", null), 1))
        assertEquals(Action.GIVE_UP, TokenRefresh.onUnauthorized("old", creds, 4))
        // classify reads the refresh reply. A 200 with both tokens is Refreshed, but a 200 with an
        // empty access token counts as Unreachable, not Rejected. A 400 invalid_grant is Rejected,
        // and a 503 with no body is Unreachable.
        assertEquals(Outcome.Refreshed(OAuth.Tokens("n", "m", 3600)),
            TokenRefresh.classify(200, """{"access_token":"n","refresh_token":"m","expires_in":3600}"""))
        assertEquals(Outcome.Unreachable, TokenRefresh.classify(200, """{"access_token":""}"""))
        assertEquals(Outcome.Rejected, TokenRefresh.classify(400, """{"error":"invalid_grant"}"""))
        assertEquals(Outcome.Unreachable, TokenRefresh.classify(503, null))
    }

    @Test
    fun errorBodiesInEachShape() {
        // parse accepts detail as an object with code and message, as a bare string (code null) or
        // as a list, where only the first msg is kept. A non-JSON body or an object with a numeric
        // code and no message gives null.
        assertEquals(ApiError("invite_invalid", "Gone"), ApiError.parse("""{"detail":{"code":"invite_invalid","message":"Gone"}}"""))
        assertEquals(ApiError(null, "Plain"), ApiError.parse("""{"detail":"Plain"}"""))
        assertEquals(ApiError(null, "first"), ApiError.parse("""{"detail":[{"msg":"first"},{"msg":"second"}]}"""))
        assertNull(ApiError.parse("<html>502</html>"))
        assertNull(ApiError.parse("""{"detail":{"code":7}}"""))
    }
}
