// Stands in for the Dorvoro server's feed: friends' shared activities, routes, places and photos (and
// the caller's own activities), newest first, paged by cursor, with routes or places added close
// together by one owner folded into one bundle; and the feed switches.
package com.dorvoro.stub

import com.dorvoro.app.api.CommentCountDto
import com.dorvoro.app.api.FeedActivityDto
import com.dorvoro.app.api.FeedBundleDto
import com.dorvoro.app.api.FeedBundleItemDto
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.FeedPageDto
import com.dorvoro.app.api.FeedRouteDto
import com.dorvoro.app.api.FeedSwitchesDto
import com.dorvoro.app.api.PersonDto
import java.time.Duration
import java.time.Instant
import java.util.Base64

/** Routes or places one owner adds less than this apart join one bundle. */
private val BUNDLE_WINDOW: Duration = Duration.ofHours(1)
/** Items a bundle lists; the rest are counted in `more`. */
private const val BUNDLE_ITEMS = 5
private val FEED_SWITCHES = listOf("own_activities", "activities", "routes", "pois", "photos")

fun Server.feedRoutes() {
    get("/api/feed") {
        val limit = (query("limit")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val after = query("cursor")?.let { decodeCursor(it) ?: throw ApiException(422, "invalid_cursor", "The cursor does not read") }
        val rest = feed().filter { after == null || it.at < after.first || (it.at == after.first && it.id < after.second) }
        val page = rest.take(limit)
        ok(FeedPageDto(page.map { it.dto }, if (rest.size > limit) page.last().let { encodeCursor(it.at, it.id) } else null))
    }

    get("/api/feed/preferences") { ok(feedSwitches()) }

    // Only the keys sent change.
    put("/api/feed/preferences") {
        val b = body<FeedSwitchesDto>()
        val set = store.content.feedSwitches.getOrPut(user.id) { HashMap() }
        listOf(b.ownActivities, b.activities, b.routes, b.pois, b.photos).zip(FEED_SWITCHES)
            .forEach { (on, key) -> if (on != null) set[key] = on }
        ok(feedSwitches())
    }
}

/** The full switch state; unset switches are on. */
private fun Call.feedSwitches(): FeedSwitchesDto {
    val set = store.content.feedSwitches[user.id].orEmpty()
    val on = FEED_SWITCHES.map { set[it] ?: true }
    return FeedSwitchesDto(on[0], on[1], on[2], on[3], on[4])
}

private class Entry(val at: Instant, val id: Long, val dto: FeedEntryDto)

/** Every entry of the caller's feed, newest first (ties by id, highest first). */
private fun Call.feed(): List<Entry> {
    val c = store.content
    val me = user.id
    val on = feedSwitches()
    val friends = c.friendsOf(me).toSet()
    fun shown(item: Owned) = item.ownerId in friends && c.canSee(me, item)
    val out = mutableListOf<Entry>()
    c.activities.values.filter { if (it.ownerId == me) on.ownActivities == true else on.activities == true && shown(it) }.forEach { a ->
        val feedActivity = FeedActivityDto(
            a.id, a.title, a.description, a.type, a.distanceKm, a.movingSec, a.climbM, isoTime(a.startedAt),
            "/api/activities/${a.id}/sketch.svg",
        )
        out += Entry(a.createdAt, a.id, entry("activity", a.id, a.createdAt, a.ownerId).copy(
            activity = feedActivity, kudos = kudosState("activities:${a.id}"), comments = CommentCountDto(visibleComments(a).size),
        ))
    }
    if (on.routes == true) {
        out += bundled(c.routes.values.filter(::shown), "route", { it.createdAt }) { r ->
            entry("route", r.id, r.createdAt, r.ownerId).copy(
                route = FeedRouteDto(r.id, r.title, r.description, r.type, r.distanceKm, r.climbM, "/api/routes/${r.id}/sketch.svg"),
                kudos = kudosState("routes:${r.id}"),
            )
        }
    }
    if (on.pois == true) {
        out += bundled(c.pois.values.filter(::shown), "poi", { it.createdAt }) { p -> entry("poi", p.id, p.createdAt, p.ownerId).copy(poi = p.shared()) }
    }
    if (on.photos == true) {
        // A photo that follows its activity or place shows on that card instead.
        c.photos.values.filter { shown(it) && !(it.followsParent && (it.activityId != null || it.poiId != null)) }.forEach { p ->
            out += Entry(p.createdAt, p.id, entry("photo", p.id, p.createdAt, p.ownerId).copy(photo = p.shared()))
        }
    }
    return out.sortedWith(compareByDescending<Entry> { it.at }.thenByDescending { it.id })
}

private fun Call.entry(kind: String, id: Long, at: Instant, ownerId: Long) =
    FeedEntryDto(kind, id, isoTime(at), store.users[ownerId]?.let { person(it) } ?: PersonDto("?"), own = ownerId == user.id)

/** Per owner, runs of items each added within [BUNDLE_WINDOW] of the one before: one entry, or a bundle of two or more. */
private fun <T : Owned> Call.bundled(items: List<T>, of: String, createdAt: (T) -> Instant, single: (T) -> FeedEntryDto): List<Entry> =
    items.groupBy { it.ownerId }.values.flatMap { owned ->
        val runs = mutableListOf<MutableList<T>>()
        owned.sortedWith(compareBy(createdAt).thenBy { it.id }).forEach { item ->
            val run = runs.lastOrNull()
            if (run != null && Duration.between(createdAt(run.last()), createdAt(item)) <= BUNDLE_WINDOW) run += item else runs += mutableListOf(item)
        }
        runs.map { run ->
            val newest = run.last()
            val at = createdAt(newest)
            if (run.size == 1) return@map Entry(at, newest.id, single(newest))
            val shown = run.asReversed().take(BUNDLE_ITEMS).map { item ->
                when (item) {
                    is Route -> FeedBundleItemDto(item.id, item.title, null, item.distanceKm, item.climbM)
                    is Poi -> FeedBundleItemDto(item.id, item.title, item.category)
                    else -> FeedBundleItemDto(item.id, "")
                }
            }
            val bundle = FeedBundleDto(of, run.size, isoTime(createdAt(run.first())), shown, run.size - shown.size)
            Entry(at, newest.id, entry("bundle", newest.id, at, newest.ownerId).copy(bundle = bundle))
        }
    }

/** The cursor after an entry: its time and id, base64url so it stays opaque. */
private fun encodeCursor(at: Instant, id: Long): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString("$at|$id".toByteArray())

private fun decodeCursor(cursor: String): Pair<Instant, Long>? = runCatching {
    val (at, id) = String(Base64.getUrlDecoder().decode(cursor)).split('|')
    Instant.parse(at) to id.toLong()
}.getOrNull()
