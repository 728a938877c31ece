// Stands in for the Dorvoro server's own-activity calls: /api/activities/ (list, GPX upload,
// tracks bundle, viewport tracks, detail, visibility, route matches) and the activity sketch.
package com.dorvoro.stub

import com.dorvoro.app.api.ActivityMatchesDto
import com.dorvoro.app.api.ActivityRouteMatchDto
import com.dorvoro.app.api.ActivityUploadDto
import com.dorvoro.app.api.TrackBundleDto
import com.dorvoro.app.api.ViewportTrackDto
import com.dorvoro.app.api.VisibilityBody
import kotlin.math.cos
import kotlin.math.pow

fun Server.activityRoutes() {
    get("/api/activities/") {
        ok(store.content.activities.values.filter { it.ownerId == user.id }.map { store.content.activitySummary(it) })
    }

    post("/api/activities/") {
        val form = multipart()
        val file = form.file("file") ?: throw ApiException(422, "file_missing", "Attach a GPX file")
        val gpx = Gpx.parse(file.data)
        if (gpx.points.isEmpty()) throw ApiException(422, "empty_track", "The GPX file has no track points")
        val visibility = form.text("visibility")?.let { audience(it) } ?: store.content.defaultFor(user.id, "activity")
        val title = form.text("title")?.trim()?.takeIf { it.isNotEmpty() } ?: gpx.name ?: "Activity"
        val type = form.text("activity_type")?.trim()?.takeIf { it.isNotEmpty() }
        val a = store.createActivity(user, title, gpx.points, type, visibility, source = "upload")
        if (visibility != "private") {
            for (friend in store.content.friendsOf(user.id)) {
                store.content.notify(Notification(store.nextId(), friend, "friend_shared", user.id, store.now, "activity", a.id, user.id, a.title))
            }
        }
        ok(ActivityUploadDto(a.id, a.title), 201)
    }

    get("/api/activities/tracks-bundle") {
        ok(store.content.activities.values.filter { it.ownerId == user.id }
            .map { a -> TrackBundleDto(a.id, a.type, Geo.simplify(a.samples, 5.0).map { listOf(it.lat, it.lng) }) })
    }

    get("/api/activities/viewport-tracks") {
        val window = Geo.Box(number("min_lat"), number("max_lat"), number("min_lng"), number("max_lng"))
        val zoom = query("zoom")?.toIntOrNull() ?: throw ApiException(422, "invalid_query", "zoom is required")
        // About two screen pixels at this zoom, in metres.
        val tolerance = 2 * 156_543.03 * cos(Math.toRadians((window.minLat + window.maxLat) / 2)) / 2.0.pow(zoom)
        ok(store.content.activities.values
            .filter { it.ownerId == user.id && Geo.box(it.samples)?.intersects(window) == true }
            .map { a ->
                ViewportTrackDto(
                    a.id, a.type, Geo.simplify(a.samples, tolerance).map { listOf(it.lat, it.lng) },
                    a.samples.first().let { listOf(it.lat, it.lng) }, a.samples.last().let { listOf(it.lat, it.lng) },
                )
            })
    }

    get("/api/activities/{id}") { ok(activityTrack(ownActivity())) }

    patch("/api/activities/{id}") {
        val a = ownActivity()
        val visibility = audience(body<VisibilityBody>().visibility)
        if (a.shareLock != null) throw locked()
        // Photos that follow the activity take its audience through Content.photoVisibility.
        a.visibility = visibility
        ok(store.content.activitySummary(a))
    }

    get("/api/activities/{id}/matches") {
        val a = ownActivity()
        ok(ActivityMatchesDto(THRESHOLDS, store.content.routes.values.filter { it.ownerId == a.ownerId }
            .map { it to coveragePct(it, a) }
            .filter { it.second >= THRESHOLDS.partlyWalkedPct }
            .sortedByDescending { it.second }
            .map { (r, pct) -> ActivityRouteMatchDto(r.id, r.title, r.type, r.folder, rounded(Geo.lengthKm(r.points), 3), pct, walkStatus(pct)) }))
    }

    get("/api/activities/{id}/sketch.svg") {
        val a = store.content.activities[idParam()]?.takeIf { store.content.canSee(user.id, it) } ?: throw noSuchItem()
        Reply(200, sketchSvg(a.samples, a.type).toByteArray(), "image/svg+xml", mapOf("Cache-Control" to "private, max-age=86400"))
    }
}

fun Call.idParam(name: String = "id"): Long = param(name).toLongOrNull() ?: throw noSuchItem()

fun noSuchItem() = ApiException(404, "not_found", "Not found")

fun locked() = ApiException(409, "strava_locked", "This item comes from Strava and stays private")

fun Call.number(name: String): Double =
    query(name)?.toDoubleOrNull() ?: throw ApiException(422, "invalid_query", "$name must be a number")

fun Call.ownActivity(): Activity = store.content.activities[idParam()]?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()
