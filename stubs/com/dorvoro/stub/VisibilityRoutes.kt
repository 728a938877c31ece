// Stands in for the Dorvoro server's audience settings: per-kind visibility defaults, share links
// (and the public page they open), and the account picture with its sized copies.
package com.dorvoro.stub

import com.dorvoro.app.api.AccountAvatarDto
import com.dorvoro.app.api.ShareCreateDto
import com.dorvoro.app.api.ShareDto
import com.dorvoro.app.api.VisibilityDefaultsDto
import com.dorvoro.app.api.VisibilityDefaultsMapDto
import java.time.Duration
import java.time.Instant
import java.util.Locale

/** A link that shows one item to anyone holding it, until [expiresAt]. */
class Share(val id: Long, val token: String, val ownerId: Long, val kind: String, val targetId: Long, val expiresAt: Instant?)

private val AUDIENCES = setOf("public", "friends", "private")

/** The square sizes an avatar is served at; other `size` values take the next one up. */
private val AVATAR_SIZES = listOf(64, 128, 256, 512)

/** A wire visibility the caller may choose: 422 when unknown, 403 `public` for a private-only account. */
fun Call.audience(value: String): String {
    if (value !in AUDIENCES) throw ApiException(422, "invalid_visibility", "Visibility must be public, friends or private")
    if (value == "public" && privateOnly()) {
        throw ApiException(403, "private_only", "Confirm your e-mail address before sharing publicly")
    }
    return value
}

/** Until the e-mail is confirmed the account shares nothing publicly. */
private fun Call.privateOnly() = user.status == "pending_verification"

fun Server.visibilityRoutes() {
    get("/api/visibility/defaults") { ok(defaults()) }

    put("/api/visibility/defaults") {
        val changes = body<VisibilityDefaultsMapDto>()
        val chosen = listOf("activity" to changes.activity, "route" to changes.route, "photo" to changes.photo, "poi" to changes.poi)
            .mapNotNull { (kind, value) -> value?.let { kind to audience(it) } }
        store.content.defaults.getOrPut(user.id) { HashMap() }.putAll(chosen)
        ok(defaults())
    }

    post("/api/shares/") {
        val request = body<ShareCreateDto>()
        if (request.kind != "route") throw ApiException(422, "unsupported_kind", "Only routes can be shared by link")
        val route = store.content.routes[request.targetId]?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()
        if (privateOnly()) throw ApiException(403, "private_only", "Confirm your e-mail address before sharing links")
        val share = Share(
            store.nextId(), Store.randomToken(), user.id, "route", route.id,
            request.expiresDays?.let { store.now + Duration.ofDays(it.toLong()) },
        )
        store.content.shares[share.token] = share
        ok(ShareDto(share.id, "${server.url}/s/${share.token}"), 201)
    }

    get("/s/{token}") {
        val share = store.content.shares[param("token")]?.takeIf { it.expiresAt == null || it.expiresAt > store.now }
        val route = share?.let { store.content.routes[it.targetId] }?.takeIf { it.ownerId == share.ownerId }
            ?: return@get Reply.html("<!doctype html><title>Link not valid</title><h1>This link is not valid any more.</h1>", 404)
        val owner = store.users[route.ownerId]
        val figures = listOfNotNull(
            route.type,
            "%.1f km".format(Locale.ROOT, Geo.lengthKm(route.points)),
            Geo.climbM(route.points)?.let { "%.0f m climb".format(Locale.ROOT, it) },
        ).joinToString(" · ")
        Reply.html(
            "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(route.title)}</title></head><body>" +
                "<h1>${esc(route.title)}</h1><p>${esc(figures)}</p><p>Shared by ${esc(owner?.displayName ?: owner?.username)}</p>" +
                "<div style=\"width:320px\">${sketchSvg(route.points, route.type)}</div></body></html>",
        )
    }

    put("/api/account/avatar") {
        val u = user
        val file = multipart().file("file") ?: throw ApiException(422, "file_missing", "Attach a picture")
        if (imageType(file.data) == null) throw ApiException(422, "not_an_image", "The file is not an image")
        store.content.avatars[u.id] = file.data
        ok(AccountAvatarDto(store.content.avatarUrlOf(u.id)))
    }

    delete("/api/account/avatar") {
        store.content.avatars.remove(user.id)
        ok(AccountAvatarDto(null))
    }

    // The path avatarUrlOf gives; `size` picks a square PNG of that size, else the original.
    get("/api/users/{userId}/avatar") {
        user
        val data = store.content.avatars[idParam("userId")] ?: throw noSuchItem()
        val size = query("size")?.toIntOrNull()?.let { s -> AVATAR_SIZES.firstOrNull { it >= s } ?: AVATAR_SIZES.last() }
        val scaled = size?.let { scaledImage(data, it, format = "png") }
        if (scaled != null) imageReply(scaled, "image/png") else imageReply(data, imageType(data) ?: "application/octet-stream")
    }
}

private fun Call.defaults(): VisibilityDefaultsDto {
    val c = store.content
    return VisibilityDefaultsDto(
        VisibilityDefaultsMapDto(c.defaultFor(user.id, "activity"), c.defaultFor(user.id, "route"), c.defaultFor(user.id, "photo"), c.defaultFor(user.id, "poi")),
    )
}
