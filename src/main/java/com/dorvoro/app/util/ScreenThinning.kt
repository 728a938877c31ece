package com.dorvoro.app.util

import java.util.HashSet
import kotlin.math.floor
import kotlin.math.pow

/**
 * Screen-space thinning: keep the first item per zoom-dependent grid cell.
 *
 * Uses the same Web-Mercator math as [MarkerClusterer] but with no
 * aggregation: overlapping pins collapse into one representative and the
 * rest are dropped.
 */
object ScreenThinning {

    /**
     * Keep the first item per `cellPx`-px grid cell at [zoom], in input order
     * (stable: earlier items survive first). The surviving items are the
     * input instances themselves.
     *
     * `cellPx <= 0` disables thinning (full density).
     */
    fun <T> thin(
        items: List<T>,
        zoom: Int,
        cellPx: Double,
        tileSizePx: Int = 256,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<T> {
        // Returns the input list itself, not a copy.
        if (cellPx <= 0.0) return items
        // Negative zoom is clamped to 0. Example: zoom 3 with 256 px tiles gives a 2048 px world,
        // which is 32×32 cells at cellPx 64.
        val mapSize = tileSizePx * 2.0.pow(zoom.coerceAtLeast(0))
        val taken = HashSet<Pair<Int, Int>>()
        return items.filter { item ->
            val cx = floor(MarkerClusterer.mercatorX(lngOf(item), mapSize) / cellPx).toInt()
            val cy = floor(MarkerClusterer.mercatorY(latOf(item), mapSize) / cellPx).toInt()
            // add() returns false for a cell that is already taken, so filter drops every later
            // item in that cell.
            taken.add(cx to cy)
        }
    }
}
