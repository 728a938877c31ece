// Stands in for the Dorvoro server's shared content: what a person shares (lists and details), copies
// of it into the caller's routes, comments on activities, kudos, and reports.
package com.dorvoro.stub

import com.dorvoro.app.api.CommentBody
import com.dorvoro.app.api.CommentDto
import com.dorvoro.app.api.CommentsDto
import com.dorvoro.app.api.CopiedRouteDto
import com.dorvoro.app.api.KudosListDto
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.MyCopyDto
import com.dorvoro.app.api.NotificationKinds
import com.dorvoro.app.api.ReportBody
import com.dorvoro.app.api.ReportDto
import com.dorvoro.app.api.SharedActivitiesDto
import com.dorvoro.app.api.SharedActivityDetailDto
import com.dorvoro.app.api.SharedActivityDto
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.api.SharedPhotosDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.api.SharedPoisDto
import com.dorvoro.app.api.SharedRouteDetailDto
import com.dorvoro.app.api.SharedRouteDto
import com.dorvoro.app.api.SharedRoutesDto
import com.dorvoro.app.api.TrackPointDto
import java.time.Duration

private const val PAGE_MAX = 100
private const val COMMENT_MAX = 2000
private const val EXCERPT = 120
private const val REPORTS_PER_HOUR = 10
private val REPORT_REASONS = setOf("spam", "harassment", "inappropriate", "privacy", "other")
/** The kudos path segments and the item kinds notifications name. */
private val KUDOS_KINDS = mapOf("routes" to "route", "activities" to "activity", "photos" to "photo")

fun Server.sharedRoutes() {
    get("/api/profiles/{username}/activities") {
        val owner = visibleUser(param("username"))
        val items = visibleOf(store.content.activities.values, owner).sortedByDescending { it.startedAt }
        ok(SharedActivitiesDto(person(owner), page(items).map { it.shared() }))
    }

    get("/api/profiles/{username}/routes") {
        val owner = visibleUser(param("username"))
        ok(SharedRoutesDto(person(owner), page(visibleOf(store.content.routes.values, owner)).map { it.shared() }))
    }

    get("/api/profiles/{username}/pois") {
        val owner = visibleUser(param("username"))
        ok(SharedPoisDto(person(owner), page(visibleOf(store.content.pois.values, owner)).map { it.shared() }))
    }

    get("/api/profiles/{username}/photos") {
        val owner = visibleUser(param("username"))
        val activityId = query("activity_id")?.toLongOrNull()
        val poiId = query("poi_id")?.toLongOrNull()
        val items = visibleOf(store.content.photos.values, owner)
            .filter { (activityId == null || it.activityId == activityId) && (poiId == null || it.poiId == poiId) }
        ok(SharedPhotosDto(person(owner), page(items).map { it.shared() }))
    }

    get("/api/profiles/{username}/activities/{id}") {
        val a = sharedItem(store.content.activities::get)
        val t = activityTrack(a)
        ok(SharedActivityDetailDto(
            t.id, t.title, a.description, t.type, t.distanceKm, t.durationSec, t.elevationGainM, t.date, t.track, t.segments,
            t.elevation, t.heartRate, t.cadence, t.avgHr, t.maxHr, t.avgCadence, store.content.personOf(a.ownerId), myCopy("activity:${a.id}"),
        ))
    }

    get("/api/profiles/{username}/routes/{id}") {
        val r = sharedItem(store.content.routes::get)
        val start = r.points.firstOrNull()
        ok(SharedRouteDetailDto(
            r.id, r.title, r.type, r.description, r.distanceKm, r.climbM,
            r.points.map { TrackPointDto(it.lat, it.lng, it.ele) }, r.points.mapNotNull { it.ele },
            start?.lat, start?.lng, myCopy("route:${r.id}"),
        ))
    }

    get("/api/profiles/{username}/routes/{id}/gpx") {
        val r = sharedItem(store.content.routes::get)
        Reply(200, Gpx.write(r.title, r.points).toByteArray(), "application/gpx+xml", attachment(r.title, "gpx"))
    }

    // {kind} = routes | activities | photos | pois
    get("/api/profiles/{username}/{kind}/{id}/related") {
        val item = sharedItem { store.content.itemOf(param("kind"), it) }
        ok(store.content.related(user.id, item, query("limit")?.toIntOrNull() ?: 50))
    }

    post("/api/profiles/{username}/activities/{id}/copy") {
        val a = sharedItem(store.content.activities::get)
        copy(a.ownerId, "activity:${a.id}", a.title, a.type, a.description, a.samples)
    }

    post("/api/profiles/{username}/routes/{id}/copy") {
        val r = sharedItem(store.content.routes::get)
        copy(r.ownerId, "route:${r.id}", r.title, r.type, r.description, r.points)
    }

    // ---- comments (activities only) ----

    get("/api/profiles/{username}/activities/{id}/comments") {
        val a = sharedItem(store.content.activities::get)
        ok(CommentsDto(canComment(a), visibleComments(a).map { commentDto(it, a) }))
    }

    post("/api/profiles/{username}/activities/{id}/comments") {
        val a = sharedItem(store.content.activities::get)
        if (!canComment(a)) throw ApiException(403, "not_allowed", "Only the owner and their friends can comment")
        val text = commentText()
        val c = store.content
        val comment = Comment(store.nextId(), a.id, user.id, text, store.now).also { c.comments[it.id] = it }
        c.notify(Notification(
            store.nextId(), a.ownerId, NotificationKinds.COMMENT, user.id, store.now, "activity", a.id, a.ownerId, a.title,
            comment.id, text.take(EXCERPT),
        ))
        ok(commentDto(comment, a), 201)
    }

    patch("/api/profiles/{username}/activities/{id}/comments/{cid}") {
        val a = sharedItem(store.content.activities::get)
        val comment = commentOf(a)
        if (comment.authorId != user.id) throw ApiException(403, "not_allowed", "Only the author can edit a comment")
        comment.text = commentText()
        comment.editedAt = store.now
        ok(commentDto(comment, a))
    }

    delete("/api/profiles/{username}/activities/{id}/comments/{cid}") {
        val a = sharedItem(store.content.activities::get)
        val comment = commentOf(a)
        if (comment.authorId != user.id && a.ownerId != user.id) throw ApiException(403, "not_allowed", "You can't delete this comment")
        store.content.comments.remove(comment.id)
        Reply.noContent()
    }

    // ---- kudos: {kind} = routes | activities | photos ----

    put("/api/profiles/{username}/{kind}/{id}/kudos") {
        val (key, item) = kudosItem()
        if (item.ownerId == user.id) throw ApiException(403, "own_item", "You can't give kudos to your own item")
        val list = store.content.kudos.getOrPut(key) { mutableListOf() }
        if (list.none { it.userId == user.id }) {
            list += Kudos(user.id, store.now)
            store.content.notify(Notification(
                store.nextId(), item.ownerId, NotificationKinds.KUDOS, user.id, store.now,
                KUDOS_KINDS.getValue(param("kind")), item.id, item.ownerId, titleOf(item),
            ))
        }
        ok(kudosState(key))
    }

    delete("/api/profiles/{username}/{kind}/{id}/kudos") {
        val (key, _) = kudosItem()
        store.content.kudos[key]?.removeIf { it.userId == user.id }
        ok(kudosState(key))
    }

    get("/api/profiles/{username}/{kind}/{id}/kudos") {
        val (key, _) = kudosItem()
        val state = kudosState(key)
        val people = store.content.kudos[key].orEmpty().sortedByDescending { it.at }.mapNotNull { store.users[it.userId] }
        ok(KudosListDto(state.count, state.given, people.map { person(it) }))
    }

    // ---- reports ----

    post("/api/reports") {
        val b = body<ReportBody>()
        val me = user.id
        val c = store.content
        if (b.reason !in REPORT_REASONS) throw ApiException(422, "invalid_reason", "Choose a reason")
        if ((b.note?.length ?: 0) > 500) throw ApiException(422, "note_too_long", "The note is too long")
        fun <T : Owned> seen(items: Map<Long, T>) = b.targetId?.let { items[it] }?.takeIf { c.canSee(me, it) }?.id
        val targetId = when (b.targetKind) {
            "user" -> (b.username?.let(store::userByName) ?: b.targetId?.let { store.users[it] })?.takeIf { it.id != me }?.id
            "activity" -> seen(c.activities)
            "route" -> seen(c.routes)
            "poi" -> seen(c.pois)
            "photo" -> seen(c.photos)
            "comment" -> b.targetId?.let { c.comments[it] }
                ?.takeIf { cm -> c.activities[cm.activityId]?.let { c.canSee(me, it) } == true && cm.authorId != me }?.id
            else -> throw ApiException(422, "invalid_target", "Unknown kind of report")
        } ?: throw notFound("That is no longer there")
        val mine = c.reports.filter { it.reporterId == me }
        if (mine.any { it.targetKind == b.targetKind && it.targetId == targetId }) throw duplicate("You reported this already")
        if (mine.count { it.at > store.now - Duration.ofHours(1) } >= REPORTS_PER_HOUR) {
            throw ApiException(429, "too_many_reports", "Too many reports; try again later")
        }
        val report = Report(store.nextId(), me, b.targetKind, targetId, b.reason, b.note?.trim()?.takeIf { it.isNotEmpty() }, store.now)
        c.reports += report
        ok(ReportDto(report.id), 201)
    }
}

// ---- items as others see them ----

/** [owner]'s items the caller may see, newest first. */
private fun <T : Owned> Call.visibleOf(items: Collection<T>, owner: Store.User): List<T> =
    items.filter { it.ownerId == owner.id && store.content.canSee(user.id, it) }.sortedByDescending { it.id }

/** One page by the `limit` (at most 100) and `offset` query parameters. */
private fun <T> Call.page(items: List<T>): List<T> {
    val limit = (query("limit")?.toIntOrNull() ?: PAGE_MAX).coerceIn(1, PAGE_MAX)
    return items.drop((query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)).take(limit)
}

/** The item `{id}` (as [find] finds it) of the user `{username}` if the caller may see it; else 404. */
internal fun <T : Owned> Call.sharedItem(find: (Long) -> T?): T {
    val owner = visibleUser(param("username"))
    return param("id").toLongOrNull()?.let(find)
        ?.takeIf { it.ownerId == owner.id && store.content.canSee(user.id, it) } ?: throw notFound()
}

// Figures rounded as the owner's own lists give them.
internal val Activity.distanceKm: Double get() = rounded(figures.distanceKm, 3)
internal val Activity.movingSec: Double? get() = figures.movingSec?.let { rounded(it, 1) }
internal val Activity.climbM: Double? get() = figures.climbM?.let { rounded(it, 1) }
internal val Route.distanceKm: Double get() = rounded(Geo.lengthKm(points), 3)
internal val Route.climbM: Double? get() = Geo.climbM(points)?.let { rounded(it, 1) }

internal fun Activity.shared() =
    SharedActivityDto(id, title, description, type, distanceKm, movingSec, climbM, isoTime(startedAt), visibility)

internal fun Route.shared() = SharedRouteDto(id, title, type, distanceKm, climbM)

internal fun Poi.shared() = SharedPoiDto(id, title, category, description, lat, lng)

internal fun Photo.shared() =
    SharedPhotoDto(id, caption, isoTime(takenAt), lat, lng, activityId, fileUrl, thumbUrl, followsParent)

internal fun titleOf(item: Owned): String? = when (item) {
    is Activity -> item.title
    is Route -> item.title
    is Poi -> item.title
    is Photo -> item.caption
    else -> null
}

/** The caller's copy of [item] ("route:12" / "activity:7"), if they made one. */
private fun Call.myCopy(item: String): MyCopyDto? =
    store.content.routes.values.firstOrNull { it.ownerId == user.id && it.copiedItem == item }?.let { MyCopyDto(it.id) }

/** A new route of the caller's with the item's line (positions and heights only); one copy per item. */
private fun Call.copy(ownerId: Long, item: String, title: String, type: String?, description: String?, points: List<Sample>): Reply {
    if (myCopy(item) != null) throw duplicate("You have a copy already")
    val c = store.content
    val route = c.add(Route(
        store.nextId(), user.id, title, type, points.map { Sample(it.lat, it.lng, it.ele) }, c.defaultFor(user.id, "route"),
        store.now, description = description, copiedFrom = ownerId, copiedItem = item,
    ))
    return ok(CopiedRouteDto(route.id, route.title, route.folder, store.users[ownerId]?.let { person(it) }), 201)
}

// ---- comments ----

/** The owner and the owner's friends may comment. */
private fun Call.canComment(a: Activity) = a.ownerId == user.id || store.content.areFriends(user.id, a.ownerId)

/** The activity's comments the caller may see, oldest first: hidden ones only to their author, none across a block. */
internal fun Call.visibleComments(a: Activity): List<Comment> = store.content.comments.values
    .filter { it.activityId == a.id && (it.moderation != "hidden" || it.authorId == user.id) && !store.content.blocked(user.id, it.authorId) }
    .sortedBy { it.createdAt }

private fun Call.commentOf(a: Activity): Comment =
    param("cid").toLongOrNull()?.let { store.content.comments[it] }?.takeIf { it in visibleComments(a) }
        ?: throw notFound("No such comment")

private fun Call.commentText(): String {
    val text = body<CommentBody>().text.trim()
    if (text.isEmpty() || text.length > COMMENT_MAX) throw ApiException(422, "invalid_text", "Write 1 to $COMMENT_MAX characters")
    return text
}

private fun Call.commentDto(c: Comment, a: Activity) = CommentDto(
    c.id, c.text, store.users[c.authorId]?.takeIf { it.status != "deleted" }?.let { person(it) }, isoTime(c.createdAt), isoTime(c.editedAt),
    c.moderation, c.authorId == user.id, c.authorId == user.id || a.ownerId == user.id,
)

// ---- kudos ----

/** The kudos key ("routes:12") and the item `{kind}/{id}` of `{username}`, if the caller may see it. */
private fun Call.kudosItem(): Pair<String, Owned> {
    val kind = param("kind").takeIf { it in KUDOS_KINDS } ?: throw notFound()
    val item = sharedItem { store.content.itemOf(kind, it) }
    return "$kind:${item.id}" to item
}

internal fun Call.kudosState(key: String): KudosStateDto {
    val list = store.content.kudos[key].orEmpty()
    return KudosStateDto(list.size, list.any { it.userId == user.id })
}
