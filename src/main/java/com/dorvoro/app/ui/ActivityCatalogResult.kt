package com.dorvoro.app.ui

/** The built list: grouped items, roll-up numbers, and the type chips. `types` is the
 *  searched activity types with counts, in a stable display order, for the filter chips. */
data class ActivityCatalogResult(
    val items: List<ActivityListItem>,
    val shown: Int,
    val total: Int,
    val distanceKm: Double,
    val types: List<Pair<String, Int>>,
)
