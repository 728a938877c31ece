/*
 * Bundles the browse list items with the route and activity counts and the scope and origin they
 * were built for.
 */
package com.dorvoro.app.ui

data class BrowseResult(
    val items: List<BrowseItem>,
    val routeCount: Int,
    val activityCount: Int,
    val scope: BrowseScope,
    val origin: BrowseOrigin = BrowseOrigin.MAP_CENTRE,
)
