package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.WalkStatus
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * The pure Recordings/Routes list pipeline — filter text AND visible area in one, sections split, and a
 * distance from the chosen origin. Routes rank by distance from the origin; activities rank by distance
 * when the origin is ME, otherwise newest first.
 */
object BrowseFilter {

    private val json = Json { ignoreUnknownKeys = true }

    /** The first point of a route's track as `(lat, lng)`, or null when the track is unreadable or has no point. */
    fun startPoint(trackJson: String): Pair<Double, Double>? = try {
        // Each point is read as [lat, lng]. Entries with fewer than two numbers are skipped, and
        // any extra numbers are ignored.
        json.decodeFromString<List<List<Double>>>(trackJson)
            .firstOrNull { it.size >= 2 }
            ?.let { it[0] to it[1] }
    } catch (e: Exception) {
        // Any parse failure counts as having no start point.
        null
    }

    /** Every point of a route's track as `(lat, lng)`, in order. */
    fun trackPoints(trackJson: String): List<Pair<Double, Double>> = try {
        json.decodeFromString<List<List<Double>>>(trackJson)
            .filter { it.size >= 2 }
            .map { it[0] to it[1] }
    } catch (e: Exception) {
        emptyList()
    }

    fun build(
        routes: List<BrowseRoute>,
        activities: List<CachedActivity>,
        query: String,
        filters: BrowseFilters,
        viewport: BrowseBox?,
        centreLat: Double?,
        centreLng: Double?,
        /** Where ME measures from. Null, or no [myLat]/[myLng], falls back to the view centre. */
        myLat: Double? = null,
        myLng: Double? = null,
        /** Other people's tracks. */
        friendRoutes: List<FriendTrackDto> = emptyList(),
    ): BrowseResult {
        val needle = query.trim()
        // A non-blank query always searches everything, so IN_VIEW is dropped while searching; the
        // scope that was actually used is returned so the caller can show it.
        val scopeApplied = if (needle.isNotEmpty()) BrowseScope.ALL else filters.scope
        // A null box makes inBox accept every row, including rows with no location.
        val box = if (scopeApplied == BrowseScope.IN_VIEW) viewport else null

        // ME only holds when both coordinates are known; otherwise distances are measured from the
        // view centre and MAP_CENTRE is reported instead.
        val originApplied = if (filters.origin == BrowseOrigin.ME && myLat != null && myLng != null) {
            BrowseOrigin.ME
        } else {
            BrowseOrigin.MAP_CENTRE
        }
        val originLat = if (originApplied == BrowseOrigin.ME) myLat else centreLat
        val originLng = if (originApplied == BrowseOrigin.ME) myLng else centreLng

        val matchedRoutes = if (!filters.showRoutes) emptyList()
        else routes.filter { b ->
            val route = b.route
            matchesText(route.title, needle) &&
                matchesType(route.activityType, filters.types) &&
                (filters.folder == null || route.folder == filters.folder) &&
                (filters.walk == null || route.walkStatus == filters.walk) &&
                inBox(box, b.startLat, b.startLng)
        }

        // Folder and walk-status filters only apply to our own routes, so friends' routes drop out
        // whenever either is set.
        val friends = if (!filters.showRoutes || filters.walk != null || filters.folder != null) {
            emptyList()
        } else {
            // With a box set, a friend's track with no start point is left out.
            friendRoutes.filter { t ->
                val start = t.startPoint
                matchesText(t.title, needle) &&
                    matchesType(t.type, filters.types) &&
                    inBox(box, start?.first, start?.second)
            }
        }

        val matchedActivities = if (!filters.showActivities) emptyList()
        else activities.filter { a ->
            matchesText(a.title, needle) &&
                matchesType(a.activityType, filters.types) &&
                inBox(box, a.lat, a.lng)
        }

        val routeRows = (
            matchedRoutes.map { b ->
                val d = distanceKm(originLat, originLng, b.startLat, b.startLng)
                Triple(BrowseItem.RouteRow(b.route, d), d, b.route.title)
            } +
                friends.map { t ->
                    val d = distanceKm(originLat, originLng, t.startPoint?.first, t.startPoint?.second)
                    Triple(BrowseItem.FriendRouteRow(t, d), d, t.title)
                }
            )
            .sortedWith(compareBy({ it.second ?: Double.MAX_VALUE }, { it.third.lowercase() }))
            .map { it.first }
        val activityRows = matchedActivities
            .map { a -> a to distanceKm(originLat, originLng, a.lat, a.lng) }
            .sortedWith(
                if (originApplied == BrowseOrigin.ME) {
                    compareBy<Pair<CachedActivity, Double?>> { it.second ?: Double.MAX_VALUE }
                        .thenBy { it.first.title.lowercase() }
                } else {
                    // Dates are compared as text, newest first; a missing date becomes "" and so
                    // lands at the bottom.
                    compareByDescending<Pair<CachedActivity, Double?>> { it.first.date ?: "" }
                        .thenBy { it.first.title.lowercase() }
                },
            )
            .map { (a, d) -> BrowseItem.ActivityRow(a, d) }

        val items = buildList {
            // A section with no rows gets no header; each header carries the row count of its
            // section.
            if (routeRows.isNotEmpty()) {
                add(BrowseItem.Header(BrowseSection.ROUTES, routeRows.size))
                addAll(routeRows)
            }
            if (activityRows.isNotEmpty()) {
                add(BrowseItem.Header(BrowseSection.ACTIVITIES, activityRows.size))
                addAll(activityRows)
            }
        }
        return BrowseResult(items, routeRows.size, activityRows.size, scopeApplied, originApplied)
    }

    /**
     * Walk-status filters offered for these routes: none when every route is NOT_WALKED (the filter
     * would not partition anything), otherwise the statuses present, in declaration order.
     */
    fun walkFilters(routes: List<CachedRoute>): List<WalkStatus> {
        val present = routes.map { it.walkStatus }.toSet()
        // An empty route list also counts as all NOT_WALKED, so no filters are offered.
        if (present.all { it == WalkStatus.NOT_WALKED }) return emptyList()
        return WalkStatus.entries.filter { it in present }
    }

    private fun matchesText(title: String, needle: String): Boolean =
        needle.isEmpty() || title.contains(needle, ignoreCase = true)

    /** A missing or blank type counts as "other". */
    private fun matchesType(type: String?, types: Set<String>): Boolean =
        types.isEmpty() || (type?.lowercase()?.takeIf { it.isNotBlank() } ?: "other") in types

    /** No box means everything is in; without a location nothing is. */
    private fun inBox(box: BrowseBox?, lat: Double?, lng: Double?): Boolean {
        if (box == null) return true
        return lat != null && lng != null && box.contains(lat, lng)
    }

    /** Great-circle distance in km (haversine); null when either point has no location. */
    fun distanceKm(lat1: Double?, lng1: Double?, lat2: Double?, lng2: Double?): Double? {
        if (lat1 == null || lng1 == null || lat2 == null || lng2 == null) return null
        val earth = 6371.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = phi2 - phi1
        val dLam = Math.toRadians(lng2 - lng1)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
            cos(phi1) * cos(phi2) * sin(dLam / 2) * sin(dLam / 2)
        // Rounding can push `a` slightly above 1 for near-opposite points, which would make asin
        // return NaN. For example, two equator points 1° of longitude apart give about 111.2 km.
        return 2 * earth * asin(sqrt(a).coerceAtMost(1.0))
    }
}
