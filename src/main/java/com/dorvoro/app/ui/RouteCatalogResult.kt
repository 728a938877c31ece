package com.dorvoro.app.ui

/**
 * The items of one catalog pass and their counts, as a named type so each count's meaning is
 * visible where it's read.
 */
data class RouteCatalogResult(
  val items: List<RouteListItem>,
  val shown: Int,
  val total: Int,
  val walked: Int,
  val partly: Int,
  val facets: RouteFacets,
  val nearestApplied: Boolean,
  val friendShown: Int = 0,
  val friendTotal: Int = 0,
)
