/*
 * Turns a route or activity query into the set of matching ids that the map filters by, and keeps
 * the query beside those ids.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.database.ActivitySummary
import com.dorvoro.app.database.CachedRoute

/**
 * Ids of the items a search keeps; null ids keep everything.
 */
data class MapMatches(
    val ids: Set<Long>? = null,
    val query: Any? = null
) {
    fun keeps(id: Long) = ids == null || id in ids

    companion object {
        /**
         * A query that is not searching skips filtering entirely, so an idle query never takes a
         * pass over the list.
         */
        fun ofRoutes(routes: List<CachedRoute>, query: RouteQuery): MapMatches =
            if (!query.isSearching) MapMatches(null, query)
            else MapMatches(routes.filter(query::matches).mapTo(HashSet()) { it.id }, query)

        fun ofActivities(activities: List<ActivitySummary>, query: ActivityQuery): MapMatches =
            if (!query.isSearching) MapMatches(null, query)
            else MapMatches(activities.filter(query::matches).mapTo(HashSet()) { it.id }, query)
    }
}
