package com.dorvoro.app.util

import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure geometry for keeping the route in the part of the map the sheet has not covered.
 *
 * Works on the Web Mercator world-pixel plane, with coordinates normalised to 0..1 across
 * the world.
 *
 * No Android types in this file, so it needs nothing but numbers.
 */
object VisibleMapFit {

    /**
     * Web Mercator's latitude limit, where the projected world becomes square. Latitudes beyond it
     * are clamped.
     */
    private const val MAX_LAT = 85.05112878

    /**
     * The top of the sheet, in map pixels, clamped to the map.
     */
    internal fun sheetTop(mapHeight: Int, position: SheetPosition, peekHeight: Int, halfExpandedRatio: Float, expandedOffset: Int): Int {
        val top = when (position) {
            SheetPosition.EXPANDED -> expandedOffset
            SheetPosition.HALF_EXPANDED -> (mapHeight * (1f - halfExpandedRatio)).roundToInt()
            SheetPosition.COLLAPSED -> mapHeight - peekHeight
        }
        return top.coerceIn(0, mapHeight)
    }

    /**
     * Move the centre so that [lat],[lng] lands on the middle of the *visible* region.
     *
     * The centre is shifted by half the difference between opposite insets, so the point
     * handed back is the map centre that puts [lat],[lng] in the open patch.
     */
    fun centreOn(lat: Double, lng: Double, zoom: Double, insets: MapInsets, tileSize: Int = DEFAULT_TILE_SIZE): Pair<Double, Double> {
        val world = worldSize(zoom, tileSize)
        // With left inset 100 and right 0, dx is 50. The centre moves 50 px west, putting the
        // point mid-way across the open patch.
        val dx = (insets.left - insets.right) / 2.0
        val dy = (insets.top - insets.bottom) / 2.0
        val x = lngToX(lng) * world - dx
        val y = latToY(lat) * world - dy
        return yToLat(y / world) to xToLng(x / world)
    }

    /**
     * The widest zoom at which the bounds still fit the visible region, and the centre that
     * keeps them in it.
     *
     * [maxZoom] caps the zoom, so stops a few blocks apart are not zoomed in on too far.
     */
    fun fit(
        north: Double,
        south: Double,
        east: Double,
        west: Double,
        mapWidth: Int,
        mapHeight: Int,
        insets: MapInsets,
        paddingPx: Int,
        maxZoom: Double,
        tileSize: Int = DEFAULT_TILE_SIZE,
    ): MapCamera {
        // The floor of 1 keeps the log finite when insets and padding fill the map.
        val availableW = max(1, mapWidth - insets.left - insets.right - 2 * paddingPx)
        val availableH = max(1, mapHeight - insets.top - insets.bottom - 2 * paddingPx)

        var lngSpan = east - west
        // For example, west 170 and east -170 give a span of 20 rather than -340.
        if (lngSpan < 0) lngSpan += 360.0 // crossing the antimeridian wraps
        val lonFraction = lngSpan / 360.0
        val latFraction = (latToY(south) - latToY(north)) //Y grows downward, so north < south

        val zoomW = zoomFor(availableW, lonFraction, tileSize)
        val zoomH = zoomFor(availableH, latFraction, tileSize)
        // Taking the smaller zoom makes both axes fit. maxZoom also caps the MAX_VALUE returned
        // for a single point.
        val zoom = min(min(zoomW, zoomH), maxZoom)

        var centreLng = west + lngSpan / 2.0
        // West plus half the span can pass 180 when crossing the antimeridian.
        if (centreLng > 180.0) centreLng -= 360.0
        // The centre is the midpoint in projected y, not in degrees, so it sits mid-screen.
        val centreLat = yToLat((latToY(north) + latToY(south)) / 2.0)

        val (lat, lng) = centreOn(centreLat, centreLng, zoom, insets, tileSize)
        return MapCamera(lat, lng, zoom)
    }

    /** A span of zero is a single point: fit as far in as anything will go. */
    private fun zoomFor(availablePx: Int, worldFraction: Double, tileSize: Int): Double {
        if (worldFraction <= 0.0) return Double.MAX_VALUE
        // This is log2(available / (tile * fraction)). For example, 512 px, tile 256 and fraction
        // 0.25 give log2(8) = 3.
        return ln(availablePx / (tileSize * worldFraction)) / ln(2.0)
    }

    private fun worldSize(zoom: Double, tileSize: Int): Double = tileSize * 2.0.pow(zoom)

    private fun lngToX(lng: Double): Double = (lng + 180.0) / 360.0

    /**
     * Adding 540 keeps the operand of % positive, so the result lands in -180..180.
     */
    private fun xToLng(x: Double): Double = (x * 360.0 - 180.0 + 540.0) % 360.0 - 180.0

    private fun latToY(lat: Double): Double {
        // The clamp keeps sin below 1, so the log never divides by zero at a pole.
        val sin = sin(Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT)))
        return 0.5 - ln((1 + sin) / (1 - sin)) / (4 * Math.PI)
    }

    private fun yToLat(y: Double): Double {
        return (90.0 - atan(exp((y - 0.5) * 2 * Math.PI)) * 360.0 / Math.PI).coerceIn(-MAX_LAT, MAX_LAT)
    }

    const val DEFAULT_TILE_SIZE = 256
}
