package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.database.CachedRoute

/** Pure strip maths for the "Routes" horizontal carousel; no Android types. */
object RouteStrip {
    /** Local-route rows turned into carousel items, in catalogue order. */
    fun routes(result: RouteCatalogResult): List<CachedRoute> =
        result.items.mapNotNull { (it as? RouteListItem.Row)?.route }

    /** Cached friend-route rows, in catalogue order. */
    fun friendRoutes(result: RouteCatalogResult): List<FriendRouteDto> =
        result.items.mapNotNull { (it as? RouteListItem.FriendRow)?.route }

    /** `doubleArrayOf(north, east, south, west)` over every point in [tracks], or `null` if none. */
    fun bounds(tracks: Collection<List<List<Double>>>): DoubleArray? {
        // Each bound starts at its opposite extreme so the first valid point replaces all four.
        // point[0] is read as latitude and point[1] as longitude.
        var north = -90.0; var south = 90.0; var east = -180.0; var west = 180.0
        var seen = false
        for (track in tracks) for (point in track) {
            // Points with fewer than two coordinates are skipped and do not count as seen.
            if (point.size < 2) continue
            seen = true
            north = maxOf(north, point[0]); south = minOf(south, point[0])
            east = maxOf(east, point[1]); west = minOf(west, point[1])
        }
        // For example, points (51.5, -0.1) and (51.4, 0.2) give [51.5, 0.2, 51.4, -0.1].
        return if (seen) doubleArrayOf(north, east, south, west) else null
    }
}
