// Stands in for the Dorvoro server's related-items search: what links an activity, route, photo or
// place to the owner's other items (explicit links, route matches, capture times, nearness) and
// friends' photos nearby; GET /api/{kind}/{id}/related for own items.
package com.dorvoro.stub

import com.dorvoro.app.api.RelatedBboxDto
import com.dorvoro.app.api.RelatedDto
import com.dorvoro.app.api.RelatedGroupDto
import com.dorvoro.app.api.RelatedItemDto
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

/** Items within this many metres of one another count as near. */
const val NEAR_M = 100.0

/** Photos taken this long before the start or after the end still count as taken during an activity. */
private val GRACE: Duration = Duration.ofMinutes(10)

fun Server.relatedRoutes() {
    get("/api/{kind}/{id}/related") {
        val item = store.content.itemOf(param("kind"), idParam())?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()
        ok(store.content.related(user.id, item, query("limit")?.toIntOrNull() ?: 50))
    }
}

/** The item of a path kind (`routes`, `activities`, `photos`, `pois`), or null. */
fun Content.itemOf(kind: String, id: Long): Owned? = when (kind) {
    "routes" -> routes[id]
    "activities" -> activities[id]
    "photos" -> photos[id]
    "pois" -> pois[id]
    else -> null
}

/**
 * What relates to [item] (an [Activity], [Route], [Photo] or [Poi]) for [viewerId]: the item owner's
 * other items the viewer may see, by group (`activities`, `routes`, `photos`, `pois`), plus the
 * viewer's friends' visible photos near it (`friends_photos`, with their owner). Each group counts
 * everything and lists at most [limit], explicit links first.
 */
fun Content.related(viewerId: Long, item: Owned, limit: Int = 50): RelatedDto {
    val r = Relating(this, viewerId, item)
    val groups = linkedMapOf<String, List<RelatedItemDto>>()
    when (item) {
        is Activity -> {
            val span = item.figures.start?.let { (it - GRACE)..(item.figures.end!! + GRACE) }
            groups["photos"] = r.photos.filter { it.activityId == item.id }.sortedBy { it.takenAt }.map { r.photoRow(it, "explicit") } +
                r.photos.filter { p -> p.activityId == null && span != null && p.takenAt != null && p.takenAt in span }
                    .sortedBy { it.takenAt }.map { r.photoRow(it, "taken_during") }
            groups["routes"] = r.routes.map { it to coveragePct(it, item) }.filter { it.second >= THRESHOLDS.partlyWalkedPct }
                .sortedByDescending { it.second }.map { (route, pct) -> r.routeRow(route, "matched", pct) }
        }
        is Route -> {
            groups["activities"] = walksOf(item).filter { canSee(viewerId, it.first) }.map { (a, pct) -> r.activityRow(a, "matched", pct) }
            groups["photos"] = r.photos.filter { r.nearItem(it.lat, it.lng) }.sortedBy { it.takenAt }.map { r.photoRow(it, "near") }
            groups["pois"] = r.pois.filter { r.nearItem(it.lat, it.lng) }.sortedBy { it.title }.map { r.poiRow(it, "near") }
        }
        is Photo -> {
            val explicit = r.activities.filter { it.id == item.activityId }
            val during = r.activities.filter { a ->
                a.id != item.activityId && item.takenAt != null && a.figures.start != null &&
                    item.takenAt in (a.figures.start!! - GRACE)..(a.figures.end!! + GRACE)
            }
            groups["activities"] = explicit.map { r.activityRow(it, "explicit") } +
                during.sortedByDescending { it.startedAt }.map { r.activityRow(it, "taken_during") } +
                r.passes(item.lat, item.lng, explicit + during)
            groups["routes"] = r.routes.filter { Geo.metresToLine(item.lat, item.lng, it.points) <= NEAR_M }.sortedBy { it.title }.map { r.routeRow(it, "near") }
            groups["pois"] = r.pois.filter { it.id == item.poiId }.map { r.poiRow(it, "explicit") }
        }
        is Poi -> {
            groups["photos"] = r.photos.filter { it.poiId == item.id }.sortedBy { it.takenAt }.map { r.photoRow(it, "explicit") }
            groups["routes"] = r.routes.filter { Geo.metresToLine(item.lat, item.lng, it.points) <= NEAR_M }.sortedBy { it.title }.map { r.routeRow(it, "near") }
            groups["activities"] = r.passes(item.lat, item.lng, emptyList())
        }
    }
    groups["friends_photos"] = photos.values
        .filter { it.ownerId != item.ownerId && areFriends(viewerId, it.ownerId) && canSee(viewerId, it) && r.nearItem(it.lat, it.lng) }
        .sortedByDescending { it.takenAt ?: it.createdAt }
        .map { r.photoRow(it, "near").copy(owner = personOf(it.ownerId)) }
    return RelatedDto(NEAR_M, groups.filterValues { it.isNotEmpty() }.mapValues { (_, items) -> RelatedGroupDto(items.size, 0, items.take(limit)) })
}

/** The owner's items the viewer may see (the item itself left out), and the rows made of them. */
private class Relating(val content: Content, val viewerId: Long, val item: Owned) {
    private fun <T : Owned> visible(all: Collection<T>) =
        all.filter { it.ownerId == item.ownerId && it !== item && content.canSee(viewerId, it) }

    val activities = visible(content.activities.values)
    val routes = visible(content.routes.values)
    val photos = visible(content.photos.values)
    val pois = visible(content.pois.values)

    /** The item's own line, or its point. */
    private val line: List<Sample> = when (item) {
        is Activity -> item.samples
        is Route -> item.points
        is Photo -> listOf(Sample(item.lat, item.lng))
        is Poi -> listOf(Sample(item.lat, item.lng))
        else -> emptyList()
    }

    fun nearItem(lat: Double, lng: Double) = Geo.metresToLine(lat, lng, line) <= NEAR_M

    /**
     * Activities passing within [NEAR_M] of a point, one row per walked route (activities sharing a
     * route key): the newest, how often and how close; [skip] are listed already.
     */
    fun passes(lat: Double, lng: Double, skip: List<Activity>): List<RelatedItemDto> =
        activities.filter { it !in skip }
            .map { it to Geo.metresToLine(lat, lng, it.samples) }
            .filter { it.second <= NEAR_M }
            .groupBy { (a, _) -> content.routeKey(a) ?: "activity:${a.id}" }.values
            .map { group ->
                val newest = group.maxBy { it.first.startedAt }.first
                activityRow(newest, "near").copy(
                    times = group.size, lastDate = isoTime(newest.startedAt), distanceM = group.minOf { it.second }.roundToInt(),
                )
            }
            .sortedByDescending { it.date }

    fun activityRow(a: Activity, link: String, pct: Double? = null) = RelatedItemDto(
        a.id, link, title = a.title, type = a.type, date = isoTime(a.startedAt), distanceKm = rounded(a.figures.distanceKm, 3),
        coveragePct = pct, walkStatus = pct?.let(::walkStatus), lat = a.samples.firstOrNull()?.lat,
        lng = a.samples.firstOrNull()?.lng, bbox = bbox(a.samples),
    )

    fun routeRow(r: Route, link: String, pct: Double? = null) = RelatedItemDto(
        r.id, link, title = r.title, type = r.type, folder = r.folder, distanceKm = rounded(Geo.lengthKm(r.points), 3),
        coveragePct = pct, walkStatus = pct?.let(::walkStatus), lat = r.points.firstOrNull()?.lat,
        lng = r.points.firstOrNull()?.lng, bbox = bbox(r.points),
    )

    fun photoRow(p: Photo, link: String) = RelatedItemDto(
        p.id, link, caption = p.caption, date = isoTime(p.takenAt), thumbUrl = p.thumbUrl, url = p.fileUrl,
        takenAt = isoTime(p.takenAt), lat = p.lat, lng = p.lng,
    )

    fun poiRow(p: Poi, link: String) = RelatedItemDto(p.id, link, title = p.title, category = p.category, lat = p.lat, lng = p.lng)

    private fun bbox(points: List<Sample>) = Geo.box(points)?.let { RelatedBboxDto(it.minLat, it.maxLat, it.minLng, it.maxLng) }
}

