package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedRoute

/**
 * A route together with its start coordinate, used for distance sorting;
 * the coordinate is null when unknown.
 */
data class BrowseRoute(
    val route: CachedRoute,
    val startLat: Double?,
    val startLng: Double?,
)
