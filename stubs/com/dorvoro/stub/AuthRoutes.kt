// Stands in for the Dorvoro server's sign-in side: /api/auth/*, OAuth 2.0 (dynamic client
// registration, authorization code with PKCE S256, refresh, revoke), the browser's login,
// sign-up and invite pages, and the web site's pages the app links to.
package com.dorvoro.stub

import com.dorvoro.app.api.AuthConfig
import com.dorvoro.app.api.InviteInfo
import com.dorvoro.app.api.MeDto
import com.dorvoro.app.api.OAuth
import com.dorvoro.app.api.ResendDto
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Statuses that may not sign in. */
private val LOCKED_OUT = setOf("suspended", "deleting", "deleted")

fun Server.authRoutes() {
    get("/api/auth/config") {
        ok(AuthConfig(store.signupMode, store.allowRequests))
    }

    get("/api/auth/me") { ok(MeDto(user.id, user.username, user.status, user.email)) }

    post("/api/auth/verify/resend") {
        val u = user
        if (u.status != "pending_verification") return@post ok(ResendDto(ResendDto.ALREADY_VERIFIED))
        if (u.verificationMails >= MAX_VERIFICATION_MAILS) {
            throw ApiException(429, "too_many_requests", "Too many e-mails sent; try again later")
        }
        u.verificationMails++
        ok(ResendDto("sent"))
    }

    get("/api/auth/invite/{token}") {
        val invite = store.validInvite(param("token")) ?: throw invalidInvite()
        val inviter = store.users.getValue(invite.inviterId)
        ok(InviteInfo(InviteInfo.Inviter(inviter.username, inviter.displayName), store.signupMode))
    }

    // ---- OAuth ----

    post("/oauth/register") {
        val request = body<JsonObject>()
        val uris = runCatching { request["redirect_uris"]!!.jsonArray.map { it.jsonPrimitive.content } }.getOrNull()
        if (uris.isNullOrEmpty()) return@post oauthError("invalid_redirect_uri")
        val name = (request["client_name"] as? JsonPrimitive)?.content
        ok(OAuth.RegisteredClient(store.registerClient(name, uris).id), 201)
    }

    get("/oauth/authorize") {
        val request = authRequest(query.mapValues { it.value.first() })
        request.problem?.let { return@get request.redirect("error" to it) }
        Reply.html(loginPage(request.params, null))
    }

    post("/oauth/authorize") {
        val form = form()
        val request = authRequest(form)
        request.problem?.let { return@post request.redirect("error" to it) }
        if (form["action"] == "deny") return@post request.redirect("error" to "access_denied")
        val user = store.login(form["username"].orEmpty(), form["password"].orEmpty())
            ?: return@post Reply.html(loginPage(request.params, "Wrong username or password."))
        if (user.status in LOCKED_OUT) return@post Reply.html(loginPage(request.params, "This account is ${user.status}."))
        request.approve(user)
    }

    post("/oauth/token") {
        val form = form()
        when (form["grant_type"]) {
            "authorization_code" -> {
                val code = store.takeCode(form["code"].orEmpty()) ?: return@post oauthError("invalid_grant")
                val verifier = form["code_verifier"].orEmpty()
                if (code.clientId != form["client_id"] || code.redirectUri != form["redirect_uri"] ||
                    s256(verifier) != code.challenge
                ) return@post oauthError("invalid_grant")
                val user = store.users[code.userId] ?: return@post oauthError("invalid_grant")
                ok(store.issueTokens(user, code.clientId))
            }
            "refresh_token" -> {
                val tokens = store.refresh(form["refresh_token"].orEmpty(), form["client_id"])
                    ?: return@post oauthError("invalid_grant")
                ok(tokens)
            }
            else -> oauthError("unsupported_grant_type")
        }
    }

    post("/oauth/revoke") {
        form()["token"]?.let(store::revoke)
        Reply(200)
    }

    // ---- browser pages: sign-up and invites ----

    get("/register") {
        if (signupStatus(null) == null) return@get Reply.html(page("Sign-up closed", "<p>This server takes no new accounts.</p>"), 403)
        Reply.html(signUpPage(query("next"), null, null))
    }

    get("/invite/{token}") {
        val invite = store.validInvite(param("token"))
            ?: return@get Reply.html(page("Invite not valid", "<p>This invite is not valid.</p>"), 404)
        Reply.html(signUpPage(query("next"), invite, null))
    }

    post("/register") {
        val form = form()
        val next = form["next"]?.takeIf { it.isNotEmpty() }
        val invite = form["invite"]?.takeIf { it.isNotEmpty() }?.let {
            store.validInvite(it) ?: return@post Reply.html(page("Invite not valid", "<p>This invite is not valid.</p>"), 404)
        }
        val email = form["email"]?.trim()?.takeIf { it.isNotEmpty() }
        val status = signupStatus(invite)?.let { if (it == "active" && email != null) "pending_verification" else it }
            ?: return@post Reply.html(page("Sign-up closed", "<p>This server takes no new accounts.</p>"), 403)
        val username = form["username"].orEmpty().trim()
        val password = form["password"].orEmpty()
        val problem = when {
            username.isEmpty() || password.isEmpty() -> "Choose a username and a password."
            store.userByName(username) != null -> "The username $username is taken."
            else -> null
        }
        if (problem != null) return@post Reply.html(signUpPage(next, invite, problem))
        val user = store.createUser(username, password, form["display_name"]?.trim()?.takeIf { it.isNotEmpty() }, status, email)
        invite?.let { store.redeemInvite(it, user) }
        // Signed in by signing up: an authorize `next` completes at once.
        val target = next?.let { runCatching { URI(it) }.getOrNull() }
        if (target?.path == "/oauth/authorize") {
            val request = authRequest(parseForm(target.rawQuery).mapValues { it.value.first() })
            request.problem?.let { return@post request.redirect("error" to it) }
            return@post request.approve(user)
        }
        Reply.redirect(next ?: "/")
    }

    // ---- the web site: the web app (its #/settings/… sections are chosen in the browser) and the legal pages ----

    get("/") {
        Reply.html(page("Dorvoro", "<p>Your routes, activities, places and photos.</p><p>Settings: <a href=\"#/settings/notifications\">notifications</a>, " +
            "<a href=\"#/settings/profile\">profile</a>, <a href=\"#/settings/security\">security</a>, <a href=\"#/settings/connections\">connections</a>, " +
            "<a href=\"#/settings/tokens\">tokens</a>, <a href=\"#/settings/data\">your data</a>.</p>"))
    }

    get("/terms") { Reply.html(page("Terms of use", "<p>Use Dorvoro to keep and share your own routes, activities, places and photos.</p>")) }

    get("/privacy") { Reply.html(page("Privacy", "<p>Dorvoro keeps what you upload and shows it only to the audience you choose.</p>")) }
}

private const val MAX_VERIFICATION_MAILS = 3

/** The status a new account gets, or null when sign-up is closed to it. An e-mail address makes it wait for verification. */
private fun Call.signupStatus(invite: Store.Invite?): String? = when {
    invite != null || store.signupMode == "open" -> "active"
    store.signupMode == "invite_only" && store.allowRequests -> "pending_approval"
    else -> null
}

private fun invalidInvite() = ApiException(404, "invite_invalid", "This invite is not valid or has expired.")

private fun oauthError(error: String) = Reply.json("""{"error":"$error"}""", 400)

private fun s256(verifier: String): String =
    Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

private class AuthRequest(val call: Call, val params: Map<String, String>, val redirectUri: String) {
    /** What the client is told by redirect instead of a code, or null. */
    val problem: String? = when {
        params["response_type"] != "code" -> "unsupported_response_type"
        // A blank or missing code_challenge_method passes here and is treated as S256, while PKCE
        // itself defaults a missing method to plain. A client that sends a plain challenge without
        // naming the method therefore gets a code here, but /oauth/token answers invalid_grant,
        // because s256(verifier) does not equal the plain challenge.
        params["code_challenge"].isNullOrEmpty() -> "invalid_request"
        // PKCE is S256 only; a blank method is taken as S256.
        params["code_challenge_method"].orEmpty() !in setOf("S256", "") -> "invalid_request"
        else -> null
    }

    fun redirect(vararg extra: Pair<String, String>): Reply {
        val q = (extra.toList() + listOfNotNull(params["state"]?.let { "state" to it }) + ("iss" to call.server.url))
            .joinToString("&") { (k, v) -> k + "=" + encodeQuery(v) }
        return Reply.redirect(redirectUri + (if ('?' in redirectUri) "&" else "?") + q)
    }

    fun approve(user: Store.User): Reply =
        redirect("code" to call.store.newCode(params.getValue("client_id"), redirectUri, user, params.getValue("code_challenge")))
}

/** Checks the client and its redirect URI; an unknown one gets an error page, never a redirect. */
private fun Call.authRequest(params: Map<String, String>): AuthRequest {
    val keys = listOf("response_type", "client_id", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method")
    val p = params.filterKeys { it in keys }
    val client = store.clients[p["client_id"].orEmpty()] ?: throw ApiException(400, "invalid_client", "Unknown client")
    val redirect = p["redirect_uri"]?.takeIf { it in client.redirectUris }
        ?: throw ApiException(400, "invalid_redirect_uri", "The redirect URI is not registered for this client")
    return AuthRequest(this, p, redirect)
}

private fun page(title: String, body: String) =
    "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>"

private fun hidden(fields: Map<String, String?>) =
    fields.entries.filter { it.value != null }.joinToString("") { "<input type=\"hidden\" name=\"${esc(it.key)}\" value=\"${esc(it.value)}\">" }

private fun error(message: String?) = message?.let { "<p class=\"error\">${esc(it)}</p>" } ?: ""

private fun Call.loginPage(params: Map<String, String>, message: String?): String {
    val authorizePath = "/oauth/authorize?" + params.entries.joinToString("&") { (k, v) -> k + "=" + encodeQuery(v) }
    val register = if (signupStatus(null) != null) "<p><a href=\"/register?next=${esc(encodeQuery(authorizePath))}\">Create an account</a></p>" else ""
    return page(
        "Sign in to Dorvoro",
        error(message) + "<form method=\"post\" action=\"/oauth/authorize\">" + hidden(params) +
            "<label>Username <input name=\"username\"></label><label>Password <input type=\"password\" name=\"password\"></label>" +
            "<button name=\"action\" value=\"allow\">Sign in</button><button name=\"action\" value=\"deny\">Cancel</button></form>" + register,
    )
}

private fun Call.signUpPage(next: String?, invite: Store.Invite?, message: String?): String {
    val inviter = invite?.let { store.users[it.inviterId] }
    val intro = inviter?.let { "<p>${esc(it.displayName ?: it.username)} invited you to Dorvoro.</p>" }
        ?: if (signupStatus(null) == "pending_approval") "<p>Request access; an admin approves new accounts.</p>" else ""
    return page(
        "Create a Dorvoro account",
        intro + error(message) + "<form method=\"post\" action=\"/register\">" + hidden(mapOf("next" to next, "invite" to invite?.token)) +
            "<label>Username <input name=\"username\"></label><label>Name <input name=\"display_name\"></label>" +
            "<label>E-mail <input type=\"email\" name=\"email\"></label><label>Password <input type=\"password\" name=\"password\"></label>" +
            "<button>Create account</button></form>",
    )
}
