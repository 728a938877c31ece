// Stands in for the Dorvoro server's track analysis: the figures of an activity (distance, moving
// time, climb, per-km splits, sensor series), how far a route is covered by an activity (walk
// status), the SVG sketch of a line, the own items' wire forms, and the hooks that create items.
package com.dorvoro.stub

import com.dorvoro.app.api.ActivitySegmentDto
import com.dorvoro.app.api.ActivitySummaryDto
import com.dorvoro.app.api.ActivityTrackDto
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.PhotoDto
import com.dorvoro.app.api.PoiDto
import com.dorvoro.app.api.RouteDto
import com.dorvoro.app.api.RouteMatchThresholdsDto
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt

/** A step counts as moving when it is at least this fast and no longer than [MAX_STEP_S]. */
private const val MIN_MOVING_MS = 0.5
private const val MAX_STEP_S = 300.0

/** A route point is covered when an activity's line passes within this many metres. */
const val COVER_M = 50.0
val THRESHOLDS = RouteMatchThresholdsDto(walkedPct = 90.0, partlyWalkedPct = 70.0)

/** Series sent with an activity are thinned to at most this many values. */
private const val MAX_SERIES = 500

/** ISO-8601 UTC with whole seconds (`2024-05-01T10:00:00Z`); the app reads `take(19)`. */
fun isoTime(t: Instant?): String? = t?.truncatedTo(ChronoUnit.SECONDS)?.toString()

fun rounded(v: Double, places: Int = 2): Double = String.format(Locale.ROOT, "%.${places}f", v).toDouble()

/** What an activity's samples add up to. */
class Figures(samples: List<Sample>) {
    val distanceKm: Double = Geo.lengthKm(samples)
    val climbM: Double? = Geo.climbM(samples)
    val start: Instant? = samples.firstNotNullOfOrNull { it.time }
    val end: Instant? = samples.lastOrNull { it.time != null }?.time
    /** Moving time in seconds; null when the samples carry no times. */
    val movingSec: Double?
    /** Per-km splits (the last one shorter), each with its moving time. */
    val segments: List<ActivitySegmentDto>

    init {
        var moving = 0.0
        var splitM = 0.0
        var splitS = 0.0
        val splits = mutableListOf<ActivitySegmentDto>()
        for ((a, b) in samples.zipWithNext()) {
            var d = Geo.metres(a, b)
            val dt = if (a.time != null && b.time != null) (b.time.toEpochMilli() - a.time.toEpochMilli()) / 1000.0 else 0.0
            var t = if (dt > 0 && dt <= MAX_STEP_S && d / dt >= MIN_MOVING_MS) dt else 0.0
            moving += t
            // A step crossing a kilometre mark closes a split at the mark, time shared by distance.
            while (splitM + d >= 1000.0) {
                val part = (1000.0 - splitM) / d
                splits += ActivitySegmentDto(1.0, rounded(splitS + t * part, 1))
                d -= 1000.0 - splitM
                t -= t * part
                splitM = 0.0
                splitS = 0.0
            }
            splitM += d
            splitS += t
        }
        if (splitM >= 10.0) splits += ActivitySegmentDto(rounded(splitM / 1000.0, 3), rounded(splitS, 1))
        movingSec = if (start != null && samples.count { it.time != null } >= 2) moving else null
        segments = if (movingSec != null) splits else emptyList()
    }
}

private val figuresCache: MutableMap<Activity, Figures> = Collections.synchronizedMap(WeakHashMap())

/** The activity's figures, worked out once per activity (its samples never change). */
val Activity.figures: Figures get() = figuresCache.getOrPut(this) { Figures(samples) }

/** When the activity took place: its first sample time, else when it was stored. */
val Activity.startedAt: Instant get() = figures.start ?: createdAt

// ---- coverage and walk status ----

private val coverageCache: MutableMap<Route, MutableMap<Activity, Double>> = Collections.synchronizedMap(WeakHashMap())

/** Percent of [route]'s length (sampled every ~20 m) lying within [COVER_M] of [activity]'s line. */
fun coveragePct(route: Route, activity: Activity): Double =
    coverageCache.getOrPut(route) { Collections.synchronizedMap(WeakHashMap()) }.getOrPut(activity) {
        val line = activity.samples
        val box = Geo.box(line)
        val points = densify(route.points, 20.0)
        if (box == null || points.isEmpty()) return@getOrPut 0.0
        val padLat = COVER_M / 110_540.0
        val padLng = COVER_M / (111_320.0 * cos(Math.toRadians(box.minLat)).coerceAtLeast(0.01))
        val near = Geo.Box(box.minLat - padLat, box.maxLat + padLat, box.minLng - padLng, box.maxLng + padLng)
        val covered = points.count { near.contains(it.lat, it.lng) && Geo.metresToLine(it.lat, it.lng, line) <= COVER_M }
        rounded(covered * 100.0 / points.size, 1)
    }

/** [points] with extra points so that no two neighbours are more than [stepM] apart. */
private fun densify(points: List<Sample>, stepM: Double): List<Sample> {
    if (points.size < 2) return points
    val out = mutableListOf(points[0])
    for ((a, b) in points.zipWithNext()) {
        val n = max(1, (Geo.metres(a, b) / stepM).toInt())
        for (i in 1..n) out += Sample(a.lat + (b.lat - a.lat) * i / n, a.lng + (b.lng - a.lng) * i / n)
    }
    return out
}

fun walkStatus(pct: Double?): String = when {
    pct == null -> "not_walked"
    pct >= THRESHOLDS.walkedPct -> "walked"
    pct >= THRESHOLDS.partlyWalkedPct -> "partly_walked"
    else -> "not_walked"
}

/** The owner's activities covering [route] at least partly (≥ 70 %), newest first, with their coverage. */
fun Content.walksOf(route: Route): List<Pair<Activity, Double>> =
    activities.values.filter { it.ownerId == route.ownerId }
        .map { it to coveragePct(route, it) }
        .filter { it.second >= THRESHOLDS.partlyWalkedPct }
        .sortedByDescending { it.first.startedAt }

/** A route's walk figures from its owner's activities. */
class WalkFigures(val status: String, val walkedCount: Int, val lastWalkedAt: String?, val bestPct: Double?)

fun Content.walkFigures(route: Route): WalkFigures {
    val walks = walksOf(route)
    val best = walks.maxOfOrNull { it.second }
    return WalkFigures(
        walkStatus(best),
        walks.count { it.second >= THRESHOLDS.walkedPct },
        walks.firstOrNull()?.first?.let { isoTime(it.startedAt) },
        best,
    )
}

/** The route an activity walked best (≥ 90 %), as `route:<id>`; activities on one route share it. */
fun Content.routeKey(a: Activity): String? =
    routes.values.filter { it.ownerId == a.ownerId }
        .map { it to coveragePct(it, a) }
        .filter { it.second >= THRESHOLDS.walkedPct }
        .maxByOrNull { it.second }?.let { "route:${it.first.id}" }

// ---- the SVG sketch (thumbnail_url) ----

private val STROKES = mapOf("hike" to "#2E7D32", "walk" to "#1565C0", "run" to "#E65100", "cycle" to "#6A1B9A")

/**
 * A line as a small SVG: `viewBox="0 0 W H"` (longest side 100, north up), one `<polyline>` of at
 * least two points and a `stroke="#RRGGBB"` for the [type].
 */
fun sketchSvg(points: List<Sample>, type: String? = null): String {
    val box = Geo.box(points) ?: Geo.Box(0.0, 0.0, 0.0, 0.0)
    val kx = cos(Math.toRadians((box.minLat + box.maxLat) / 2))
    val w = (box.maxLng - box.minLng) * kx
    val h = box.maxLat - box.minLat
    val scale = if (max(w, h) > 0) 100.0 / max(w, h) else 1.0
    val width = max(1, (w * scale).roundToInt())
    val height = max(1, (h * scale).roundToInt())
    val line = Geo.simplify(points, Geo.metres(box.minLat, box.minLng, box.maxLat, box.maxLng) / 300)
        .map { "%.1f,%.1f".format(Locale.ROOT, (it.lng - box.minLng) * kx * scale, (box.maxLat - it.lat) * scale) }
    val shown = if (line.size >= 2) line else List(2) { line.firstOrNull() ?: "0.0,0.0" }
    val stroke = STROKES[type?.lowercase()] ?: "#455A64"
    return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $width $height\">" +
        "<polyline points=\"${shown.joinToString(" ")}\" fill=\"none\" stroke=\"$stroke\" stroke-width=\"2\"/></svg>"
}

// ---- wire forms of own items ----

fun Content.activitySummary(a: Activity): ActivitySummaryDto {
    val f = a.figures
    val start = a.samples.firstOrNull()
    return ActivitySummaryDto(
        a.id, a.title, a.description, a.type, isoTime(a.startedAt), rounded(f.distanceKm, 3), f.movingSec?.let { rounded(it, 1) },
        f.climbM?.let { rounded(it, 1) }, start?.lat, start?.lng, routeKey(a), a.isFavorited, a.isIgnored,
        a.visibility, a.shareLock, a.source, a.moderation,
    )
}

fun activityTrack(a: Activity): ActivityTrackDto {
    val f = a.figures
    val stride = max(1, (a.samples.size + MAX_SERIES - 1) / MAX_SERIES)
    val thinned = a.samples.filterIndexed { i, _ -> i % stride == 0 }
    val hr = a.samples.mapNotNull { it.hr }
    val cad = a.samples.mapNotNull { it.cad }.filter { it > 0 }
    return ActivityTrackDto(
        a.id, a.title, a.type, rounded(f.distanceKm, 3), a.samples.map { listOf(it.lat, it.lng) }, f.movingSec?.let { rounded(it, 1) },
        f.climbM?.let { rounded(it, 1) }, isoTime(a.startedAt), f.segments,
        thinned.mapNotNull { it.ele },
        if (hr.isEmpty()) emptyList() else thinned.map { it.hr },
        if (cad.isEmpty()) emptyList() else thinned.map { it.cad },
        hr.takeIf { it.isNotEmpty() }?.average()?.roundToInt(), hr.maxOrNull()?.roundToInt(),
        cad.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
        a.visibility, a.shareLock, a.moderation,
    )
}

fun Content.routeDto(r: Route): RouteDto {
    val w = walkFigures(r)
    return RouteDto(
        r.id, r.title, r.folder, r.type, rounded(Geo.lengthKm(r.points), 3), w.status, w.walkedCount, w.lastWalkedAt,
        w.bestPct, Geo.climbM(r.points)?.let { rounded(it, 1) }, r.description, isoTime(r.createdAt), r.visibility,
        r.shareLock, r.moderation,
    )
}

fun poiDto(p: Poi) = PoiDto(p.id, p.title, p.category, p.description, p.lat, p.lng, p.visibility, p.moderation)

/** Where a photo's image and its thumbnail are served (to anyone who may see the photo). */
val Photo.fileUrl: String get() = "/api/photos/$id/file"
val Photo.thumbUrl: String get() = "/api/photos/$id/thumb"

fun photoDto(p: Photo) = PhotoDto(
    p.id, p.activityId, p.poiId, p.caption, p.lat, p.lng, isoTime(p.takenAt), p.thumbUrl, p.fileUrl,
    p.visibility, p.followsParent, p.moderation,
)

/** The user as items name them, with the picture they uploaded. */
fun Content.personOf(userId: Long): PersonDto? =
    users[userId]?.let { PersonDto(it.username, it.displayName, avatarUrlOf(it.id)) }

/** Where the user's picture is served, or null without one; `v` changes with the picture. */
fun Content.avatarUrlOf(userId: Long): String? = avatars[userId]?.let { "/api/users/$userId/avatar?v=${sha256(it).take(12)}" }

fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

// ---- test hooks: items created as the uploads create them ----

/** Stores an activity for [owner] from its samples; the visibility defaults to the owner's choice. */
fun Store.createActivity(
    owner: Store.User,
    title: String,
    samples: List<Sample>,
    type: String? = "walk",
    visibility: String = content.defaultFor(owner.id, "activity"),
    source: String? = null,
): Activity = content.add(Activity(nextId(), owner.id, title, type, samples, visibility, now, source = source))

/** Stores a route for [owner]; [fileHash] marks an imported file so the same file is refused again. */
fun Store.createRoute(
    owner: Store.User,
    title: String,
    points: List<Sample>,
    type: String? = "walk",
    visibility: String = content.defaultFor(owner.id, "route"),
    folder: String = "General",
    fileHash: String? = null,
): Route = content.add(Route(nextId(), owner.id, title, type, points, visibility, now, folder, fileHash = fileHash))

fun Store.createPoi(
    owner: Store.User,
    title: String,
    lat: Double,
    lng: Double,
    category: String = "other",
    description: String? = null,
    visibility: String = content.defaultFor(owner.id, "poi"),
): Poi = content.add(Poi(nextId(), owner.id, title, category, description, lat, lng, visibility, now))

/**
 * Stores a photo for [owner] at [lat]/[lng]; with a parent ([activityId] or [poiId]) it follows the
 * parent's audience, else it takes the owner's photo default. [takenAt] defaults to the EXIF time.
 */
fun Store.createPhoto(
    owner: Store.User,
    bytes: ByteArray,
    lat: Double,
    lng: Double,
    activityId: Long? = null,
    poiId: Long? = null,
    takenAt: Instant? = Exif.read(bytes).takenAt,
    mime: String = imageType(bytes) ?: "application/octet-stream",
): Photo = content.add(
    Photo(
        nextId(), owner.id, activityId, poiId, lat, lng, takenAt, bytes, mime,
        content.defaultFor(owner.id, "photo"), activityId != null || poiId != null, now,
    ),
)

/**
 * Samples every [stepM] metres along the straight legs between [corners] (lat to lng), timed at
 * [speedMs] from [start] when given; for seeding tests and the demo.
 */
fun samplesAlong(vararg corners: Pair<Double, Double>, start: Instant? = null, speedMs: Double = 1.4, stepM: Double = 20.0): List<Sample> {
    val line = densify(corners.map { Sample(it.first, it.second) }, stepM)
    var metres = 0.0
    return line.mapIndexed { i, p ->
        if (i > 0) metres += Geo.metres(line[i - 1], p)
        Sample(p.lat, p.lng, time = start?.plusMillis((metres / speedMs * 1000).toLong()))
    }
}
