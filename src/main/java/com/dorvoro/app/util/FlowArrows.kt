package com.dorvoro.app.util

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ## Flow-direction arrows at a level of detail
 *
 * Places the arrows that show a route's direction at a fixed spacing along the track,
 * returning a position and heading for each arrow. [placeByScreen] measures the spacing
 * in screen pixels at a given zoom, using the same Mercator projection as
 * [MarkerClusterer], so the drawn set stays as dense as the screen has room for.
 * [placeByMetres] measures it in metres along the ground.
 */
object FlowArrows {
    /**
     * Mean Earth radius in metres.
     */
    private const val EARTH_RADIUS_METRES = 6_371_008.8

    data class Arrow(val lat: Double, val lng: Double, val bearing: Double)

    /**
     * Arrows every [spacingPx] pixels on screen at [zoom]. [firstPx] offsets the first one
     * from the track start so it does not sit on the origin marker.
     */
    fun <T> placeByScreen(
        points: List<T>,
        zoom: Int,
        spacingPx: Double,
        firstPx: Double = spacingPx / 2,
        tileSizePx: Int = 256,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<Arrow> {
        /**
         * At zoom 3 with 256 px tiles, the world is 2048 px wide; a negative zoom is treated as 0.
         */
        val mapSize = tileSizePx * 2.0.pow(zoom.coerceAtLeast(0))
        return walk(points, spacingPx, firstPx, latOf, lngOf) { a, b ->
            val dx = MarkerClusterer.mercatorX(lngOf(b), mapSize) - MarkerClusterer.mercatorX(lngOf(a), mapSize)
            val dy = MarkerClusterer.mercatorY(latOf(b), mapSize) - MarkerClusterer.mercatorY(latOf(a), mapSize)
            sqrt(dx * dx + dy * dy)
        }
    }

    /** Arrows every [spacingMetres] along the track. */
    fun <T> placeByMetres(
        points: List<T>,
        spacingMetres: Double,
        firstMetres: Double = spacingMetres / 2,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<Arrow> =
        walk(points, spacingMetres, firstMetres, latOf, lngOf) { a, b ->
            haversine(latOf(a), lngOf(a), latOf(b), lngOf(b))
        }

    /**
     * Walk from [first] offset, emitting an arrow each [spacing] along the path.
     * Generic over the unit so screen spacing and metres share one loop.
     *
     * Carrying the running walked length across segments, instead of restarting at each
     * vertex, keeps the spacing constant across bends. Zero-length segments are skipped.
     */
    private fun <T> walk(
        points: List<T>,
        spacing: Double,
        first: Double,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
        distance: (T, T) -> Double,
    ): List<Arrow> {
        // A non-positive spacing would make the inner loop never advance, so it yields no arrows.
        if (points.size < 2 || spacing <= 0.0) return emptyList()
        val arrows = mutableListOf<Arrow>()
        // The running length carries over between segments, so spacing stays even across vertices.
        var walked = 0.0
        var next = first
        for (i in 0 until points.size - 1) {
            val a = points[i]
            val segment = distance(a, points[i + 1])
            // Skipping zero-length segments keeps t from dividing by zero and avoids a heading
            // between identical points.
            if (segment <= 0.0) continue
            val bearing = bearing(latOf(a), lngOf(a), latOf(points[i + 1]), lngOf(points[i + 1]))
            // A long segment can receive several arrows.
            while (next <= walked + segment) {
                // Position is a straight lat/lng blend along the segment: next 150, walked 100,
                // and segment 100 give t = 0.5.
                val t = (next - walked) / segment
                arrows += Arrow(
                    latOf(a) + (latOf(points[i + 1]) - latOf(a)) * t,
                    lngOf(a) + (lngOf(points[i + 1]) - lngOf(a)) * t,
                    bearing,
                )
                next += spacing
            }
            walked += segment
        }
        return arrows
    }

    /**
     * Compass heading between two points, measured in projected (Mercator) space so it
     * matches the direction drawn on screen.
     */
    private fun bearing(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // The scale cancels in the angle, so a unit-sized map is enough.
        val dx = MarkerClusterer.mercatorX(lng2, 1.0) - MarkerClusterer.mercatorX(lng1, 1.0)
        val dy = MarkerClusterer.mercatorY(lat1, 1.0) - MarkerClusterer.mercatorY(lat2, 1.0)
        // atan2(dx, dy) puts east before north, giving an angle clockwise from north; +360 then %
        // 360 turns −90 into 270.
        return (Math.toDegrees(atan2(dx, dy)) + 360) % 360
    }

    private fun haversine(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = lat1 * PI / 180
        val p2 = lat2 * PI / 180
        val dp = p2 - p1
        val dl = (lng2 - lng1) * PI / 180
        val a = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        return 2.0 * atan2(sqrt(a), sqrt(1 - a)) * EARTH_RADIUS_METRES
    }
}
