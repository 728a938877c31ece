@file:JvmName("RouteEndKt")

package com.dorvoro.app.ui

import com.dorvoro.app.api.RouteDetailDto

/** Distance (meters) up to which a route's end is treated as the same point as
 *  its start, so no separate end marker is drawn. */
const val END_POINT_MIN_DISTANCE_M = 500.0

/**
 * The route's end point to display, or null for a loop (end ≈ start) or when
 * there is no tracked end point.
 *
 * When the detail payload carries `endDiffers`, the server-computed
 * `endLat`/`endLng` are trusted. Otherwise the end is derived from the last
 * track point and shown only if it lies farther than
 * [END_POINT_MIN_DISTANCE_M] from the first one.
 */
fun RouteDetailDto.endToShow(): RouteEnd? {
    // A non-null endDiffers settles the answer, so a missing endLat or endLng returns null without
    // falling back to the track.
    endDiffers?.let { differs ->
        val lat = endLat ?: return null
        val lng = endLng ?: return null
        return if (differs) RouteEnd(lat, lng) else null
    }
    val start = track.firstOrNull() ?: return null
    val end = track.lastOrNull() ?: return null
    val meters = BrowseFilter.distanceKm(start.lat, start.lng, end.lat, end.lng)?.times(1000.0)
        ?: return null
    // The comparison is strict, so an end exactly 0.5 km (500 m) away still counts as a loop.
    return if (meters > END_POINT_MIN_DISTANCE_M) RouteEnd(end.lat, end.lng) else null
}
