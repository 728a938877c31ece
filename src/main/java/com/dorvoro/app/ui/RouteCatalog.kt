package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.util.NaturalOrder

object RouteCatalog {
    /** Filters and sorts the user's routes and friends' shared routes into list items,
     *  together with the facet counts and totals. */
    fun build(
        routes: List<BrowseRoute>,
        query: RouteQuery,
        myLat: Double? = null,
        myLng: Double? = null,
        friends: List<FriendRouteDto> = emptyList(),
    ): RouteCatalogResult {
        // The search applies before the facets, so facet counts never include rows the search
        // rejected.
        val searched = routes.filter { query.matchesSearch(it.route) }
        // Each facet bar answers "what's inside this view" — every *other*
        // active filter applies, the bar's own dimension does not.
        val facets = RouteFacets(
            walk = searched.filter { query.matchesFolder(it.route) && query.matchesType(it.route) }
                .groupingBy { it.route.walkStatus }.eachCount(),
            folders = searched.filter { query.matchesWalk(it.route) && query.matchesType(it.route) }
                .groupingBy { it.route.folder }.eachCount()
                .toList().sortedWith { a, b -> NaturalOrder.compare(a.first, b.first) },
            types = searched.filter { query.matchesWalk(it.route) && query.matchesFolder(it.route) }
                .groupingBy { typeKey(it.route.activityType) }.eachCount()
                .toList().sortedBy { typeRank(it.first) },
        )
        val kept = searched.filter { query.matches(it.route) }
        val youNearest = query.sort == RouteSort.NEAREST && myLat != null && myLng != null
        val rows = kept.map {
            RouteListItem.Row(
                route = it.route,
                distanceFromYouKm = BrowseFilter.distanceKm(myLat, myLng, it.startLat, it.startLng),
                distanceFromPlaceKm = query.place?.distancesKm?.get(it.route.id),
            )
        }
        // Every sort uses title order as its tie-breaker.
        val byName = compareBy<RouteListItem.Row, String>(NaturalOrder) { it.route.title }
        val sorted = when {
            // Place mode overrides the chosen sort; rows without a distance to the place go last.
            query.place != null -> rows.sortedWith(nullsLastBy({ it.distanceFromPlaceKm }, false).then(byName))
            query.sort == RouteSort.NEAREST -> rows.sortedWith(
                if (youNearest) nullsLastBy({ it.distanceFromYouKm }, false).then(byName)
                else byName,
            )
            query.sort == RouteSort.SHORTEST -> rows.sortedWith(nullsLastBy({ it.route.distanceKm }, false).then(byName))
            query.sort == RouteSort.LONGEST -> rows.sortedWith(nullsLastBy({ it.route.distanceKm }, true).then(byName))
            query.sort == RouteSort.CLIMB -> rows.sortedWith(nullsLastBy({ it.route.elevationGainM }, true).then(byName))
            // Never-walked routes compare as "", which is below any non-empty timestamp string, so
            // they sort last in this descending order.
            query.sort == RouteSort.RECENTLY_WALKED -> rows.sortedWith(
                compareByDescending<RouteListItem.Row> { it.route.lastWalkedAt ?: "" }.then(byName),
            )
            query.sort == RouteSort.FOLDER -> rows.sortedWith(
                compareBy<RouteListItem.Row, String>(NaturalOrder) { it.route.folder }.then(byName),
            )
            else -> rows.sortedWith(byName)
        }
        // Friends' shared routes trail after the user's own list; place mode
        // does not apply to them.
        val sharedKept = friends.filter { query.matchesFriend(it) }
        // Grouping by folder relies on the rows already being sorted by folder. In place mode the
        // rows are ordered by distance instead, so they stay ungrouped.
        val items = (if (query.sort == RouteSort.FOLDER && query.place == null) grouped(sorted) else sorted) +
            sharedItems(sharedKept, query, myLat, myLng)
        // The matched, walked and partly counts cover only the user's kept rows, and total counts
        // routes before the search. The friends' counts are kept separately.
        return RouteCatalogResult(
            items = items,
            shown = sorted.size,
            total = routes.size,
            walked = sorted.count { it.route.walkStatus == WalkStatus.WALKED },
            partly = sorted.count { it.route.walkStatus == WalkStatus.PARTLY_WALKED },
            facets = facets,
            nearestApplied = youNearest,
            friendShown = sharedKept.size,
            friendTotal = friends.size,
        )
    }

    private fun sharedItems(
        friends: List<FriendRouteDto>,
        query: RouteQuery,
        myLat: Double?,
        myLng: Double?,
    ): List<RouteListItem> {
        val rows = friends.map {
            RouteListItem.FriendRow(
                route = it,
                distanceFromYouKm = BrowseFilter.distanceKm(myLat, myLng, it.startLat, it.startLng),
            )
        }
        val byName = compareBy<RouteListItem.FriendRow, String>(NaturalOrder) { it.route.title }
        val sorted = when (query.sort) {
            // Without a location, friends' rows keep their input order rather than falling back to
            // title order.
            RouteSort.NEAREST -> if (myLat != null && myLng != null)
                // A missing distance becomes Double.MAX_VALUE, so it sorts after every real
                // distance.
                rows.sortedWith(compareBy<RouteListItem.FriendRow> { it.distanceFromYouKm ?: Double.MAX_VALUE }.then(byName)) else rows
            RouteSort.SHORTEST -> rows.sortedWith(compareBy<RouteListItem.FriendRow> { it.route.distanceKm ?: Double.MAX_VALUE }.then(byName))
            RouteSort.LONGEST -> rows.sortedWith(compareByDescending<RouteListItem.FriendRow> { it.route.distanceKm ?: -1.0 }.then(byName))
            RouteSort.CLIMB -> rows.sortedWith(compareByDescending<RouteListItem.FriendRow> { it.route.elevationGainM ?: -1.0 }.then(byName))
            RouteSort.NAME -> rows.sortedWith(byName)
            // Folder and recently-walked sorts keep input order.
            RouteSort.FOLDER, RouteSort.RECENTLY_WALKED -> rows
        }
        // One header per owner username, in order of first appearance; rows
        // keep the order from the sort above.
        return sorted.groupBy { it.route.owner.username }.flatMap { (_, group) ->
            listOf(RouteListItem.SharedHeader(group.first().route.owner.username, group.first().route.owner.shownName, group.size)) + group
        }
    }

    /** Single source of type grouping so facets and the filter can't diverge:
     *  the key is the trimmed, lower-cased type; blank or missing types give "". */
    fun typeKey(type: String?): String = type?.trim()?.lowercase().orEmpty()

    /** Canonical type order everywhere a list of types is shown; unknown types
     *  go after the known ones. */
    private val typeOrder = listOf("walk", "hike", "run", "cycle", "other")

    /**
     * Known types rank by their position in typeOrder, and anything else ranks after them: "hike"
     * gives 1, while "kayak" and "" both give 5.
     */
    fun typeRank(type: String): Int = typeOrder.indexOf(type).let { if (it < 0) typeOrder.size else it }

    /**
     * groupBy keeps the order in which each folder first appears, so the folders stay in sorted
     * order. Each header's count and walked values cover only the rows beneath it.
     */
    private fun grouped(rows: List<RouteListItem.Row>): List<RouteListItem> =
        rows.groupBy { it.route.folder }.flatMap { (folder, items) ->
            listOf(
                RouteListItem.Folder(
                    name = folder,
                    count = items.size,
                    walked = items.count { it.route.walkStatus == WalkStatus.WALKED },
                ),
            ) + items
        }

    /** Orders rows by a nullable key; missing values always go last, in either direction. */
    private fun nullsLastBy(key: (RouteListItem.Row) -> Double?, descending: Boolean): Comparator<RouteListItem.Row> =
        Comparator { a, b ->
            val x = key(a)
            val y = key(b)
            // The null checks come before the direction check, so a missing key sorts last whether
            // the order is ascending or descending.
            when {
                x == null && y == null -> 0
                x == null -> 1
                y == null -> -1
                descending -> y.compareTo(x)
                else -> x.compareTo(y)
            }
        }
}
