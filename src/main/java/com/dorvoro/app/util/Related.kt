package com.dorvoro.app.util

import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.RelatedDto
import com.dorvoro.app.api.RelatedItemDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.database.ActivitySummary
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.database.CachedRoute
import java.time.LocalDateTime
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Related-content rows: decoding the server's related groups, re-deriving them
 * offline from cached data, and the [bounds] box that maps fit to.
 */
object Related {

    /** Minimum side, in metres, of every fitted box, so a single point or a
     *  very short track still gets a usable map extent. */
    const val MIN_SPAN_M = 300.0

    /** Minutes of slack on both ends of an activity's time span when matching
     *  photos by their capture time. */
    const val TAKEN_DURING_GRACE_MIN = 10L

    /** Default distance, in metres, within which a point counts as near a line. */
    const val NEAR_M = 100.0

    /**
     * The map projection: the smallest box around the content (each row's `bbox`,
     * else its point), widened to [MIN_SPAN_M]. The flags tell whether any located
     * row is a photo or a place.
     */
    data class Fit(val box: Box, val photos: Boolean, val places: Boolean) {
        /** Flat pipe-joined form, read back by [Companion.fromWire]. */
        fun toWire(): String =
            listOf(box.minLat, box.maxLat, box.minLng, box.maxLng, photos, places).joinToString("|")

        companion object {
            fun fromWire(wire: String?): Fit? {
                val p = wire?.split("|") ?: return null
                if (p.size != 6) return null
                // Returns from fromWire, not just from the lambda, because map is inline. So one
                // non-numeric coordinate rejects the whole string.
                val d = p.take(4).map { it.toDoubleOrNull() ?: return null }
                return Fit(Box(d[0], d[1], d[2], d[3]), p[4].toBoolean(), p[5].toBoolean())
            }
        }
    }

    fun bounds(rows: Collection<Row>): Fit? {
        // A row's bbox wins over its point. A bare point becomes a zero-size box, and rows with
        // neither are skipped.
        val boxes = rows.mapNotNull { it.bbox ?: (it.lat?.let { a -> it.lng?.let { o -> Box(a, a, o, o) } }) }
        if (boxes.isEmpty()) return null
        // Only rows that have a location set the photo and place flags. A photo row without
        // coordinates leaves photos false.
        val located = rows.filter { it.bbox != null || (it.lat != null && it.lng != null) }
        val union = Box(
            boxes.minOf { it.minLat }, boxes.maxOf { it.maxLat },
            boxes.minOf { it.minLng }, boxes.maxOf { it.maxLng },
        )
        // The box is always widened, so even a single located row yields at least MIN_SPAN_M on
        // each side.
        return Fit(
            widened(union),
            photos = located.any { it.group == Group.PHOTOS },
            places = located.any { it.group == Group.POIS },
        )
    }

    private fun widened(b: Box): Box {
        val ky = 111_320.0
        // Metres per degree of longitude shrink with latitude, taken at the box's mid-latitude. At
        // 60° cos is 0.5, so kx is 55,660 and 300 m spans about 0.0054° of longitude against
        // 0.0027° of latitude.
        val kx = ky * cos(Math.toRadians((b.minLat + b.maxLat) / 2))
        fun grow(min: Double, max: Double, k: Double): Pair<Double, Double> {
            // The shortfall in degrees is split evenly on both sides, so the centre stays put. For
            // a single point, the latitude grows by about 0.00135° each way.
            val need = MIN_SPAN_M / k - (max - min)
            // A side already at least MIN_SPAN_M wide is left untouched.
            if (need <= 0) return min to max
            return (min - need / 2) to (max + need / 2)
        }
        val (minLat, maxLat) = grow(b.minLat, b.maxLat, ky)
        val (minLng, maxLng) = grow(b.minLng, b.maxLng, kx)
        return Box(minLat, maxLat, minLng, maxLng)
    }

    /** Whose page the rows belong to: the user's own, or a friend's. */
    sealed interface Context {
        object Own : Context
        data class Friend(val username: String, val name: String) : Context
    }

    enum class Group(val wire: String) {
        ROUTES("routes"),
        ACTIVITIES("activities"),
        PHOTOS("photos"),
        POIS("pois"),
        FRIENDS_PHOTOS("friends_photos");

        companion object {
            fun fromWire(value: String): Group? = entries.find { it.wire == value }
        }
    }

    /** The server's relationship tokens; unknown tokens read as [NEAR]. */
    enum class Link(val wire: String, val inferred: Boolean) {
        EXPLICIT("explicit", false),
        MATCHED("matched", false),
        TAKEN_DURING("taken_during", true),
        NEAR("near", true);

        companion object {
            /**
             * A missing or unrecognised token falls back to NEAR, which is an inferred link.
             */
            fun fromWire(value: String?): Link = entries.find { it.wire == value } ?: NEAR
        }
    }

    /**
     * The presentation row every related section renders, built either from the
     * server's response or from cached data offline. Null fields are omitted.
     */
    data class Row(
        val group: Group,
        val id: Long,
        val title: String?,
        val link: Link,
        val date: String? = null,
        val sub: String? = null,
        val coveragePct: Double? = null,
        val walkStatus: String? = null,
        val thumbPath: String? = null,
        val url: String? = null,
        val takenAt: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        /** Owner's display name. */
        val owner: String? = null,
        /** Owner's username. */
        val ownerUsername: String? = null,
        val times: Int? = null,
        val lastDate: String? = null,
        val distanceM: Int? = null,
        /** Geometry extent, when known. */
        val bbox: Box? = null,
    )

    /** Decode a server [RelatedDto]. [skip] drops rows the caller does not want
     *  shown. */
    fun fromDto(dto: RelatedDto, skip: (Row) -> Boolean = { false }): Map<Group, List<Row>> =
        Group.entries.mapNotNull { g ->
            val items = dto.groups[g.wire]?.items.orEmpty().map { row(g, it) }.filterNot(skip)
            // Groups left empty after skip are omitted. The map follows Group.entries order, since
            // toMap keeps insertion order.
            if (items.isEmpty()) null else g to items
        }.toMap()

    /**
     * The title falls back to caption and sub falls back to folder then category, so one row shape
     * serves every group.
     */
    private fun row(group: Group, item: RelatedItemDto) = Row(
        group = group, id = item.id, title = item.title ?: item.caption, link = Link.fromWire(item.link),
        date = item.date, sub = item.folder ?: item.category, coveragePct = item.coveragePct,
        walkStatus = item.walkStatus, thumbPath = item.thumbUrl, url = item.url, takenAt = item.takenAt,
        lat = item.lat, lng = item.lng, owner = item.owner?.shownName, ownerUsername = item.owner?.username,
        times = item.times, lastDate = item.lastDate, distanceM = item.distanceM,
        bbox = item.bbox?.let { b -> Box(b.minLat, b.maxLat, b.minLng, b.maxLng) },
    )

    // ----- Offline re-derivation from cached data -----

    /** Parses the first 19 characters of [stamp] as a local date-time; null if
     *  too short or malformed. */
    fun parse(stamp: String?): LocalDateTime? =
        stamp?.takeIf { it.length >= 19 }?.take(19)?.let { runCatching { LocalDateTime.parse(it) }.getOrNull() }

    /** Whether [takenAt] falls within the activity's span of [seconds] from
     *  [start], widened by [TAKEN_DURING_GRACE_MIN] on both ends. */
    fun takenDuring(takenAt: LocalDateTime, start: LocalDateTime, seconds: Long): Boolean =
        !takenAt.isBefore(start.minusMinutes(TAKEN_DURING_GRACE_MIN)) &&
            !takenAt.isAfter(start.plusSeconds(seconds).plusMinutes(TAKEN_DURING_GRACE_MIN))

    /**
     * Whether the point lies within [toleranceM] metres of any segment of [line]
     * (a single-point line is checked against that point), using a flat local
     * projection centred on the point.
     */
    fun nearLine(lat: Double, lng: Double, line: List<Pair<Double, Double>>, toleranceM: Double = NEAR_M): Boolean {
        // An empty line never counts as near anything.
        if (line.isEmpty()) return false
        val ky = 111_320.0
        val kx = ky * cos(Math.toRadians(lat))
        // Converts a (lat, lng) pair to metres east and north of the tested point. That makes the
        // point the origin, and each distance is just a hypot.
        fun xy(p: Pair<Double, Double>) = ((p.second - lng) * kx) to ((p.first - lat) * ky)
        if (line.size == 1) {
            val (x, y) = xy(line[0])
            return hypot(x, y) <= toleranceM
        }
        return line.zipWithNext().any { (a, b) ->
            val (x0, y0) = xy(a)
            val (x1, y1) = xy(b)
            val dx = x1 - x0
            val dy = y1 - y0
            val len2 = dx * dx + dy * dy
            // t is where the origin projects onto the segment, clamped to 0..1 so the closest
            // point stays within the segment. A zero-length segment uses its start point.
            val t = if (len2 == 0.0) 0.0 else (-(x0 * dx + y0 * dy) / len2).coerceIn(0.0, 1.0)
            hypot(x0 + t * dx, y0 + t * dy) <= toleranceM
        }
    }

    /** Unlinked photos taken during the activity, matched by time alone. */
    fun offlineForActivity(a: ActivitySummary, photos: List<CachedPhoto>): Map<Group, List<Row>> {
        // Without a parseable start or a duration there is no span to match against, so no rows
        // are returned.
        val start = parse(a.date) ?: return emptyMap()
        val seconds = a.durationSec?.toLong() ?: return emptyMap()
        // Ignored activities get no photo suggestions.
        if (a.isIgnored) return emptyMap()
        // Keeps only photos with no activityId, so photos already linked elsewhere are not offered
        // again.
        val rows = photos.filterNot { it.activityId != null }.filter { p ->
            parse(p.takenAt)?.let { takenDuring(it, start, seconds) } == true
        }.sortedBy { it.takenAt }.map { photoRow(it, Link.TAKEN_DURING) }
        return if (rows.isEmpty()) emptyMap() else mapOf(Group.PHOTOS to rows)
    }

    /** Cached photos and places near the route's line. */
    fun offlineForRoute(
        route: CachedRoute,
        photos: List<CachedPhoto>,
        pois: List<CachedPoi>,
    ): Map<Group, List<Row>> {
        // An undecodable or empty track yields no nearby rows at all.
        val line = lineOf(route.trackJson)
        if (line.isEmpty()) return emptyMap()
        val nearPhotos = photos.filter { nearLine(it.lat, it.lng, line) }
            .sortedBy { it.takenAt }.map { photoRow(it, Link.NEAR) }
        val nearPois = pois.filter { nearLine(it.lat, it.lng, line) }
            .sortedBy { it.title }.map { poiRow(it, Link.NEAR) }
        return listOf(Group.PHOTOS to nearPhotos, Group.POIS to nearPois)
            .filter { it.second.isNotEmpty() }.toMap()
    }

    /** A photo's related activities (linked or taken during), nearby routes and
     *  linked place. */
    fun offlineForPhoto(
        activityId: Long?,
        poiId: Long?,
        takenAt: String?,
        lat: Double?,
        lng: Double?,
        activities: List<ActivitySummary>,
        routes: List<CachedRoute>,
        pois: List<CachedPoi>,
    ): Map<Group, List<Row>> {
        val taken = parse(takenAt)
        // The explicitly linked activity is checked first. It is therefore tagged EXPLICIT even
        // when its time also matches, and it appears even if ignored.
        val matched = activities.asSequence().mapNotNull { a ->
            when {
                activityId != null && a.id == activityId -> activityRow(a, Link.EXPLICIT)
                taken != null && !a.isIgnored ->
                    parse(a.date)?.let { s -> a.durationSec?.let { d -> s to d.toLong() } }
                        ?.takeIf { takenDuring(taken, it.first, it.second) }
                        ?.let { activityRow(a, Link.TAKEN_DURING) }
                else -> null
            }
        }.sortedBy { it.link.inferred }.toList()
        // Without both coordinates no route can be near. A route whose track fails to decode gives
        // an empty line and never matches.
        val nearRoutes = if (lat == null || lng == null) emptyList() else
            routes.filter { nearLine(lat, lng, lineOf(it.trackJson)) }
                .sortedBy { it.title }
                .map { Row(Group.ROUTES, it.id, it.title, Link.NEAR, sub = it.folder, bbox = boxOf(lineOf(it.trackJson))) }
        val place = pois.filter { it.id == poiId }.map { poiRow(it, Link.EXPLICIT) }
        return listOf(
            Group.ACTIVITIES to matched, Group.ROUTES to nearRoutes, Group.POIS to place,
        ).filter { it.second.isNotEmpty() }.toMap()
    }

    /** Photos linked to the place and routes passing near it. */
    fun offlineForPoi(poi: CachedPoi, photos: List<CachedPhoto>, routes: List<CachedRoute>): Map<Group, List<Row>> {
        // takenAt is compared as a string, so ordering is lexical and rows with null takenAt sort
        // first.
        val place = photos.filter { it.poiId == poi.id }.sortedBy { it.takenAt }.map { photoRow(it, Link.EXPLICIT) }
        val nearRoutes = routes.filter { nearLine(poi.lat, poi.lng, lineOf(it.trackJson)) }
            .sortedBy { it.title }
            .map { Row(Group.ROUTES, it.id, it.title, Link.NEAR, sub = it.folder, bbox = boxOf(lineOf(it.trackJson))) }
        return listOf(Group.PHOTOS to place, Group.ROUTES to nearRoutes)
            .filter { it.second.isNotEmpty() }.toMap()
    }

    /** Lenient decoder for cached track JSON. */
    private val json = Json { ignoreUnknownKeys = true }

    /** Decodes a `[[lat,lng],…]` track; malformed input yields an empty line and
     *  points with fewer than two values are dropped. */
    private fun lineOf(trackJson: String): List<Pair<Double, Double>> = runCatching {
        // Any decode failure is caught and becomes an empty line rather than an exception.
        json.decodeFromString<List<List<Double>>>(trackJson)
    }.getOrDefault(emptyList()).filter { it.size >= 2 }.map { it[0] to it[1] }

    private fun photoRow(p: CachedPhoto, link: Link) =
        Row(Group.PHOTOS, p.id, p.caption, link, thumbPath = p.thumbPath, takenAt = p.takenAt, lat = p.lat, lng = p.lng)

    private fun poiRow(p: CachedPoi, link: Link) =
        Row(Group.POIS, p.id, p.title, link, sub = p.category, lat = p.lat, lng = p.lng)

    private fun activityRow(a: ActivitySummary, link: Link) =
        Row(Group.ACTIVITIES, a.id, a.title, link, date = a.date, lat = a.startLat, lng = a.startLng)

    data class Box(val minLat: Double, val maxLat: Double, val minLng: Double, val maxLng: Double)

    /**
     * An empty line gives no box, so bounds falls back to the row's point, if it has one.
     */
    private fun boxOf(line: List<Pair<Double, Double>>): Box? = if (line.isEmpty()) null else
        Box(line.minOf { it.first }, line.maxOf { it.first }, line.minOf { it.second }, line.maxOf { it.second })

    /** Where an item opens, per own or friend context. */
    sealed interface Target {
        data class OwnActivity(val id: Long) : Target
        data class OwnPoi(val id: Long) : Target
        data class OwnRoute(val id: Long) : Target
        data class FriendActivity(val username: String, val name: String, val id: Long) : Target
        data class FriendRoute(val username: String, val name: String, val id: Long) : Target
        /** A friend's place, built through [ItemRouting.sharedPlace]. */
        data class FriendPoi(val place: ItemRouting.PoiTarget) : Target
    }

    /** The target a row opens in [context]; null for photo rows, which the photo strip opens. */
    fun target(context: Context, row: Row): Target? = when (context) {
        // Own-context routing uses the user's own screens by id. Photo rows open nothing here.
        Context.Own -> when (row.group) {
            Group.ACTIVITIES -> Target.OwnActivity(row.id)
            Group.ROUTES -> Target.OwnRoute(row.id)
            Group.POIS -> Target.OwnPoi(row.id)
            Group.PHOTOS, Group.FRIENDS_PHOTOS -> null
        }
        is Context.Friend -> when (row.group) {
            Group.ACTIVITIES -> Target.FriendActivity(context.username, context.name, row.id)
            Group.ROUTES -> Target.FriendRoute(context.username, context.name, row.id)
            // Missing title or sub are passed as empty strings to the shared place.
            Group.POIS -> Target.FriendPoi(
                ItemRouting.sharedPlace(
                    PersonDto(context.username, context.name),
                    SharedPoiDto(row.id, row.title ?: "", row.sub ?: "", lat = row.lat, lng = row.lng),
                ),
            )
            Group.PHOTOS, Group.FRIENDS_PHOTOS -> null
        }
    }

    /** The owner username of a photo row: the row's own, else the friend whose
     *  page it is. */
    fun photoOwner(context: Context, row: Row): String? =
        row.ownerUsername ?: (context as? Context.Friend)?.username
}
