// Stands in for the Dorvoro server's friends map layer: friends' shared photos, places, routes and
// activities inside a box (grid clusters when many or zoomed out), the layer switches, and the
// friends' routes list and title search.
package com.dorvoro.stub

import com.dorvoro.app.api.ClusterBoxDto
import com.dorvoro.app.api.FriendClusterDto
import com.dorvoro.app.api.FriendPhotoDto
import com.dorvoro.app.api.FriendPoiDto
import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.api.FriendsLayerDto
import com.dorvoro.app.api.FriendsLayerPartDto
import com.dorvoro.app.api.LayerSwitchesDto
import kotlin.math.floor
import kotlin.math.pow

/** Items per layer above which the layer comes as clusters. */
private const val LAYER_LIMIT = 200
/** Below this zoom every layer comes as clusters. */
private const val CLUSTER_BELOW_ZOOM = 10
/** Grid cells per 256 px tile width when clustering. */
private const val CELLS_PER_TILE = 4
private val LAYERS = listOf("photos", "routes", "pois", "activities")

fun Server.mapFriendsRoutes() {
    get("/api/map/friends") {
        val bbox = query("bbox")?.split(',')?.mapNotNull { it.trim().toDoubleOrNull() }?.takeIf { it.size == 4 }
            ?: throw ApiException(422, "invalid_bbox", "bbox is minLng,minLat,maxLng,maxLat")
        val box = Geo.Box(bbox[1], bbox[3], bbox[0], bbox[2])
        val zoom = (query("zoom")?.toIntOrNull() ?: 0).coerceIn(0, 22)
        val types = query("types").orEmpty().split(',').map { it.trim() }.toSet()
        val c = store.content
        val friends = c.friendsOf(user.id).toSet()
        fun <T : Owned> shown(items: Collection<T>) = items.filter { it.ownerId in friends && c.canSee(user.id, it) }
        // Lines are simplified to about two pixels at this zoom.
        val tolerance = 2 * 156_543.0 / 2.0.pow(zoom)
        fun track(points: List<Sample>) = Geo.simplify(points, tolerance).map { listOf(it.lat, it.lng) }
        fun <T : Owned> tracks(items: Collection<T>, line: (T) -> List<Sample>, dto: (T) -> FriendTrackDto) =
            layer(shown(items).filter { line(it).isNotEmpty() && Geo.box(line(it))!!.intersects(box) }, zoom, { line(it).first() }, dto)

        ok(FriendsLayerDto(
            zoom, LAYER_LIMIT,
            photos = if ("photos" !in types) null else layer(
                shown(c.photos.values).filter { box.contains(it.lat, it.lng) }, zoom, { Sample(it.lat, it.lng) },
                { p -> FriendPhotoDto(p.id, p.lat, p.lng, p.caption, isoTime(p.takenAt), p.thumbUrl, p.fileUrl, owner(p)) },
                { group -> group.maxWith(compareBy<Photo> { it.takenAt ?: it.createdAt }.thenBy { it.id }).thumbUrl },
            ),
            routes = if ("routes" !in types) null else tracks(c.routes.values, { it.points }) { r ->
                FriendTrackDto(r.id, "route", r.title, r.type, r.distanceKm, isoTime(r.createdAt), track(r.points), start(r.points), null, owner(r))
            },
            pois = if ("pois" !in types) null else layer(
                shown(c.pois.values).filter { box.contains(it.lat, it.lng) }, zoom, { Sample(it.lat, it.lng) },
                { p -> FriendPoiDto(p.id, p.lat, p.lng, p.title, p.category, p.description, owner(p)) },
            ),
            activities = if ("activities" !in types) null else tracks(c.activities.values, { it.samples }) { a ->
                FriendTrackDto(a.id, "activity", a.title, a.type, a.distanceKm, isoTime(a.startedAt), track(a.samples), start(a.samples), null, owner(a))
            },
        ))
    }

    get("/api/map/friends/layers") { ok(layerSwitches()) }

    // One key (a toggle) or all four; only the keys sent change.
    put("/api/map/friends/layers") {
        val b = body<LayerSwitchesDto>()
        val set = store.content.layerSwitches.getOrPut(user.id) { HashMap() }
        listOf(b.photos, b.routes, b.pois, b.activities).zip(LAYERS).forEach { (on, key) -> if (on != null) set[key] = on }
        ok(layerSwitches())
    }

    get("/api/map/friends/routes") {
        val q = query("q")?.trim().orEmpty()
        val c = store.content
        val friends = c.friendsOf(user.id).toSet()
        val routes = c.routes.values.filter {
            it.ownerId in friends && c.canSee(user.id, it) && (q.isEmpty() || it.title.contains(q, ignoreCase = true))
        }
        ok(routes.sortedByDescending { it.createdAt }.map { r ->
            FriendRouteDto(
                r.id, r.title, r.type, r.distanceKm, r.climbM, isoTime(r.createdAt),
                Geo.simplify(r.points, 10.0).map { listOf(it.lat, it.lng) }, r.points.firstOrNull()?.lat, r.points.firstOrNull()?.lng,
                owner = owner(r),
            )
        })
    }
}

/** The set switches; unset ones are null (the app keeps its own defaults for those). */
private fun Call.layerSwitches(): LayerSwitchesDto {
    val set = store.content.layerSwitches[user.id].orEmpty()
    return LayerSwitchesDto(set["photos"], set["routes"], set["pois"], set["activities"])
}

private fun Call.owner(item: Owned) = person(store.users.getValue(item.ownerId))

private fun start(points: List<Sample>) = points.firstOrNull()?.let { listOf(it.lat, it.lng) }

/**
 * The items as they are, or, when there are more than [LAYER_LIMIT] or the zoom is below
 * [CLUSTER_BELOW_ZOOM], grouped on a grid of [CELLS_PER_TILE] cells per tile: a cell holding one
 * item gives that item, a fuller one a cluster (mean position, count, owners, extent, [thumb]).
 */
private fun <T : Owned, D> Call.layer(
    items: List<T>,
    zoom: Int,
    at: (T) -> Sample,
    dto: (T) -> D,
    thumb: ((List<T>) -> String?)? = null,
): FriendsLayerPartDto<D> {
    if (items.size <= LAYER_LIMIT && zoom >= CLUSTER_BELOW_ZOOM) return FriendsLayerPartDto(items.map(dto))
    val cell = 360.0 / 2.0.pow(zoom) / CELLS_PER_TILE
    val cells = items.groupBy { at(it).let { p -> floor(p.lat / cell) to floor(p.lng / cell) } }.values
    val clusters = cells.filter { it.size > 1 }.map { group ->
        val points = group.map(at)
        FriendClusterDto(
            points.sumOf { it.lat } / points.size, points.sumOf { it.lng } / points.size, group.size,
            group.map { it.ownerId }.distinct().mapNotNull { store.users[it]?.username },
            ClusterBoxDto(points.minOf { it.lat }, points.maxOf { it.lat }, points.minOf { it.lng }, points.maxOf { it.lng }),
            thumb?.invoke(group),
        )
    }
    return FriendsLayerPartDto(cells.filter { it.size == 1 }.map { dto(it.single()) }, clusters)
}
