// Stands in for the Dorvoro server's own-route calls: /api/routes/ (list, GPX import, tracks
// bundle, detail, type and visibility, GPX and FIT export, walks, search near a place) and the
// route sketch.
package com.dorvoro.stub

import com.dorvoro.app.api.PlaceCenterDto
import com.dorvoro.app.api.RouteDetailDto
import com.dorvoro.app.api.RouteHitDto
import com.dorvoro.app.api.RouteMatchDto
import com.dorvoro.app.api.RouteMatchesDto
import com.dorvoro.app.api.RouteSearchDto
import com.dorvoro.app.api.RouteTrackDto
import com.dorvoro.app.api.TrackPointDto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** An end further than this from the start is shown as its own marker. */
private const val END_DIFFERS_M = 500.0

fun Server.routeRoutes() {
    get("/api/routes/") {
        ok(store.content.routes.values.filter { it.ownerId == user.id }.map { store.content.routeDto(it) })
    }

    post("/api/routes/") {
        val form = multipart()
        val file = form.file("file") ?: throw ApiException(422, "file_missing", "Attach a GPX file")
        val gpx = Gpx.parse(file.data)
        if (gpx.points.size < 2) throw ApiException(422, "empty_track", "The GPX file has no track or route")
        val hash = sha256(file.data)
        val line = gpx.points.map { it.lat to it.lng }
        // The same file, or the same line from another file, is imported once.
        if (store.content.routes.values.any { r -> r.ownerId == user.id && (r.fileHash == hash || r.points.map { it.lat to it.lng } == line) }) {
            throw ApiException(409, "duplicate_route", "This route is already imported")
        }
        val visibility = form.text("visibility")?.let { audience(it) } ?: store.content.defaultFor(user.id, "route")
        val title = form.text("title")?.trim()?.takeIf { it.isNotEmpty() } ?: gpx.name
            ?: file.filename?.substringBeforeLast('.')?.takeIf { it.isNotBlank() } ?: "Route"
        val r = store.createRoute(
            user, title, gpx.points, form.text("activity_type")?.trim()?.takeIf { it.isNotEmpty() }, visibility,
            form.text("folder")?.trim()?.takeIf { it.isNotEmpty() } ?: "General", hash,
        )
        ok(store.content.routeDto(r), 201)
    }

    get("/api/routes/tracks-bundle") {
        ok(store.content.routes.values.filter { it.ownerId == user.id }.map { r ->
            RouteTrackDto(r.id, r.title, r.type, rounded(Geo.lengthKm(r.points), 3), Geo.simplify(r.points, 5.0).map { listOf(it.lat, it.lng) })
        })
    }

    get("/api/routes/search") {
        val place = query("place")?.trim()?.takeIf { it.isNotEmpty() } ?: throw ApiException(422, "invalid_query", "place is required")
        val radiusKm = number("radius_km")
        val limit = query("limit")?.toIntOrNull() ?: 100
        val center = placeCenter(place) ?: throw ApiException(404, "place_not_found", "No place called \"$place\"")
        val hits = store.content.routes.values.filter { it.ownerId == user.id && it.points.isNotEmpty() }
            .map { it to Geo.metres(center.lat, center.lng, it.points[0].lat, it.points[0].lng) / 1000 }
            .filter { it.second <= radiusKm }
            .sortedBy { it.second }
        ok(RouteSearchDto(center, hits.size, hits.take(limit).map { RouteHitDto(it.first.id, rounded(it.second, 2)) }))
    }

    get("/api/routes/{id}") {
        val r = ownRoute()
        val w = store.content.walkFigures(r)
        val start = r.points.firstOrNull()
        val end = r.points.lastOrNull()
        val differs = start != null && end != null && Geo.metres(start, end) > END_DIFFERS_M
        ok(RouteDetailDto(
            r.id, r.title, r.folder, r.type, r.description, rounded(Geo.lengthKm(r.points), 3),
            Geo.climbM(r.points)?.let { rounded(it, 1) }, start?.lat, start?.lng,
            r.points.map { TrackPointDto(it.lat, it.lng, it.ele) }, w.status, w.walkedCount, w.lastWalkedAt, w.bestPct,
            r.visibility, r.shareLock, r.moderation, r.copiedFrom?.let { store.content.personOf(it) },
            differs, end?.lat?.takeIf { differs }, end?.lng?.takeIf { differs },
        ))
    }

    patch("/api/routes/{id}") {
        val r = ownRoute()
        val changes = body<JsonObject>()
        fun text(key: String) = (changes[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val type = (text("type") ?: text("activity_type"))?.trim()
        val visibility = text("visibility")?.let { audience(it) }
        if (type == null && visibility == null) throw ApiException(422, "invalid_body", "Send type or visibility")
        if (visibility != null && r.shareLock != null) throw locked()
        if (type != null) r.type = type.ifEmpty { null }
        if (visibility != null) r.visibility = visibility
        ok(store.content.routeDto(r))
    }

    get("/api/routes/{id}/matches") {
        val r = ownRoute()
        val walks = store.content.walksOf(r)
        val w = store.content.walkFigures(r)
        ok(RouteMatchesDto(w.status, w.walkedCount, THRESHOLDS, walks.map { (a, pct) ->
            RouteMatchDto(a.id, a.title, a.type, isoTime(a.startedAt), rounded(a.figures.distanceKm, 3), pct, walkStatus(pct))
        }))
    }

    // No privacy zones or trims are kept, so clipping leaves the line as it is.
    get("/api/routes/{id}/gpx") {
        val r = ownRoute()
        Reply(200, Gpx.write(r.title, r.points).toByteArray(), "application/gpx+xml", attachment(r.title, "gpx"))
    }

    // Also for a friend's route the caller may see: the shared route screen exports through here.
    get("/api/routes/{id}/fit") {
        val r = visibleRoute()
        Reply(200, Fit.course(r.title, r.type, r.points, r.createdAt), "application/vnd.ant.fit", attachment(r.title, "fit"))
    }

    get("/api/routes/{id}/sketch.svg") {
        val r = visibleRoute()
        Reply(200, sketchSvg(r.points, r.type).toByteArray(), "image/svg+xml", mapOf("Cache-Control" to "private, max-age=86400"))
    }
}

fun Call.ownRoute(): Route = store.content.routes[idParam()]?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()

private fun Call.visibleRoute(): Route = store.content.routes[idParam()]?.takeIf { store.content.canSee(user.id, it) } ?: throw noSuchItem()

internal fun attachment(title: String, ext: String) =
    mapOf("Content-Disposition" to "attachment; filename=\"${title.replace(Regex("[^A-Za-z0-9._ -]"), "_")}.$ext\"")

private val LAT_LNG = Regex("""^(-?\d{1,2}(?:\.\d+)?)\s*,\s*(-?\d{1,3}(?:\.\d+)?)$""")

/** A `lat,lng` literal, else the user's own place or route (its start) of that title, ignoring case. */
private fun Call.placeCenter(place: String): PlaceCenterDto? {
    LAT_LNG.find(place)?.let { m ->
        val lat = m.groupValues[1].toDouble()
        val lng = m.groupValues[2].toDouble()
        return if (lat in -90.0..90.0 && lng in -180.0..180.0) PlaceCenterDto(lat, lng) else null
    }
    val c = store.content
    c.pois.values.firstOrNull { it.ownerId == user.id && it.title.equals(place, ignoreCase = true) }
        ?.let { return PlaceCenterDto(it.lat, it.lng, it.title) }
    return c.routes.values.firstOrNull { it.ownerId == user.id && it.title.equals(place, ignoreCase = true) && it.points.isNotEmpty() }
        ?.let { PlaceCenterDto(it.points[0].lat, it.points[0].lng, it.title) }
}
