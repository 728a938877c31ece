package com.dorvoro.app.util

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

/**
 * Web Mercator math for composing static map images from slippy-map tiles: degrees to world
 * pixels, a fitting zoom for a set of points, and the tiles covering a pixel window.
 *
 * [Point]-in/pixels-out with no Android types.
 */
internal object StaticMap {
    /**
     * The shallowest zoom zoomFor picks, and its answer when nothing fits.
     */
    const val MIN_ZOOM = 3

    /** Deepest zoom [zoomFor] will choose. */
    const val MAX_ZOOM = 17

    /** Slippy-map tile size in pixels at every zoom — the base every transform below stands on. */
    const val TILE_PX = 256

    /**
     * Degrees to world-pixel space: lng is linear in x, lat follows the Mercator curve (clamped
     * short of the poles).
     */
    fun worldX(lng: Double, zoom: Int) = (lng + 180.0) / 360.0 * TILE_PX * 2.0.pow(zoom)

    fun worldY(lat: Double, zoom: Int): Double {
        val clamped = lat.coerceIn(-LAT_CLAMP, LAT_CLAMP)
        val rad = Math.toRadians(clamped)
        // Gives 0 at the northern clamp, 1 at the southern, and 0.5 at the equator (tan 0 + 1/cos
        // 0 = 1, and ln 1 = 0).
        val mercator = 0.5 * (1.0 - ln(tan(rad) + 1.0 / cos(rad)) / PI)
        return mercator * TILE_PX * 2.0.pow(zoom)
    }

    /**
     * Deepest zoom whose span (plus [paddingPx] each side) fits the given size; [MIN_ZOOM] when
     * none does. Throws [NoSuchElementException] for an empty list.
     */
    fun zoomFor(points: List<Point>, widthPx: Int, heightPx: Int, paddingPx: Int): Int {
        // Padding of more than half the size still leaves 1 px, so every deep zoom fails the fit
        // instead of comparing against a negative limit.
        val usableW = (widthPx - paddingPx * 2).coerceAtLeast(1)
        val usableH = (heightPx - paddingPx * 2).coerceAtLeast(1)
        // Tried deepest first, so the first zoom that fits is the closest view.
        for (z in MAX_ZOOM downTo MIN_ZOOM) {
            val spanX = points.maxOf { worldX(it.lng, z) } - points.minOf { worldX(it.lng, z) }
            val spanY = points.maxOf { worldY(it.lat, z) } - points.minOf { worldY(it.lat, z) }
            if (spanX <= usableW && spanY <= usableH) return z
        }
        return MIN_ZOOM
    }

    /**
     * The tile column and row ranges covering a pixel window, with indices clamped into
     * [0, 2^zoom - 1] since slippy-map tiles do not wrap.
     */
    fun tileRange(left: Double, top: Double, widthPx: Int, heightPx: Int, zoom: Int): Pair<IntRange, IntRange> {
        // This is the highest tile index. For example, zoom 3 gives 7, which is eight tiles per
        // side.
        val n = (1 shl zoom) - 1
        // For example, left 300 with width 400 spans pixels 300 to 700, which gives columns 1..2.
        val cols = floor(left / TILE_PX).toInt().coerceIn(0, n)..floor((left + widthPx) / TILE_PX).toInt().coerceIn(0, n)
        val rows = floor(top / TILE_PX).toInt().coerceIn(0, n)..floor((top + heightPx) / TILE_PX).toInt().coerceIn(0, n)
        return cols to rows
    }

    /**
     * The Web Mercator latitude limit, where the world becomes square. It also keeps tan and cos
     * away from the pole.
     */
    private const val LAT_CLAMP = 85.0511

    data class Point(val lat: Double, val lng: Double)
}
