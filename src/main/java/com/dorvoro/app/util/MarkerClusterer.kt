package com.dorvoro.app.util

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Groups points that are visually close at the current zoom, each into its own circle.
 *
 * A lone place still renders as itself, so zooming in pulls a group apart into the pins it is
 * made of.
 *
 * Clustering happens in web-mercator pixel space, so the radius is expressed in pixels.
 */
object MarkerClusterer {

    /** One screen point standing in for every point placed within a radius of it at this zoom. */
    data class Cluster<T>(
        val lat: Double,
        val lng: Double,
        val members: List<T>,
    )

    /**
     * @param zoom the map's zoom level
     * @param radiusPx how close, on screen, two points must be to share a circle
     * @param tileSizePx the side of the tiles the zoom is measured in, since the world is that many
     *   pixels across at zoom 0
     */
    fun <T> cluster(
        items: List<T>,
        zoom: Int,
        radiusPx: Double,
        tileSizePx: Int = 256,
        latOf: (T) -> Double,
        lngOf: (T) -> Double,
    ): List<Cluster<T>> {
        if (items.isEmpty()) return emptyList()
        // A non-positive radius disables grouping: every item becomes its own cluster.
        if (radiusPx <= 0.0) return items.map { Cluster(latOf(it), lngOf(it), listOf(it)) }

        /**
         * Zoom 3 with 256 px tiles gives a 2048 px world; a negative zoom counts as 0.
         */
        val worldPx = tileSizePx * 2.0.pow(zoom.coerceAtLeast(0))
        /**
         * Cells as wide as the radius mean any centre within one radius lies in the 3×3 cells
         * around the point.
         */
        val cellPx = radiusPx
        val clusters = ArrayList<Accumulator<T>>()
        val buckets = HashMap<Long, MutableList<Int>>()

        /**
         * A single greedy pass: each item joins the nearest existing centre, so the grouping
         * depends on input order.
         */
        for (item in items) {
            val x = mercatorX(lngOf(item), worldPx)
            val y = mercatorY(latOf(item), worldPx)

            // Only the nine buckets around this point can hold a centre within one radius of it.
            val cx = floor(x / cellPx).toInt()
            val cy = floor(y / cellPx).toInt()
            var best = -1
            // Starting at radius squared admits only centres within range; with equal distances
            // the last one scanned wins.
            var bestD = radiusPx * radiusPx
            for (bx in cx - 1..cx + 1) {
                for (by in cy - 1..cy + 1) {
                    val nearby = buckets[cellKey(bx, by)] ?: continue
                    for (i in nearby) {
                        val c = clusters[i]
                        val dx = c.centreX() - x
                        val dy = c.centreY() - y
                        val d = dx * dx + dy * dy
                        if (d <= bestD) { bestD = d; best = i }
                    }
                }
            }

            if (best < 0) {
                clusters.add(Accumulator(x, y, floor(x / cellPx).toInt(), floor(y / cellPx).toInt(), mutableListOf(item)))
                buckets.getOrPut(cellKey(cx, cy)) { mutableListOf() }.add(clusters.size - 1)
                continue
            }
            val c = clusters[best]
            c.sumX += x; c.sumY += y; c.members.add(item)
            // The centre has moved, so this cluster may now be in a different bucket.
            val nx = floor(c.centreX() / cellPx).toInt()
            val ny = floor(c.centreY() / cellPx).toInt()
            if (nx != c.cellX || ny != c.cellY) {
                // This removes the index as a value, not the entry at that position.
                buckets[cellKey(c.cellX, c.cellY)]?.remove(best)
                c.cellX = nx; c.cellY = ny
                buckets.getOrPut(cellKey(nx, ny)) { mutableListOf() }.add(best)
            }
        }

        return clusters.map { acc ->
            // A group of one draws exactly where its item draws.
            if (acc.members.size == 1) {
                val only = acc.members.first()
                Cluster(latOf(only), lngOf(only), acc.members)
            } else {
                // Groups are placed at the mean of their members' pixel positions, converted back
                // to degrees.
                Cluster(latFromMercator(acc.centreY(), worldPx), lngFromMercator(acc.centreX(), worldPx), acc.members)
            }
        }
    }

    private class Accumulator<T>(
        var sumX: Double,
        var sumY: Double,
        var cellX: Int,
        var cellY: Int,
        val members: MutableList<T>,
    ) {
        /**
         * Never divides by zero, since every accumulator starts with one member.
         */
        fun centreX() = sumX / members.size
        fun centreY() = sumY / members.size
    }

    /**
     * x fills the high 32 bits; the mask stops a negative y sign-extending over them, so y = -1
     * sets only the low half.
     */
    private fun cellKey(x: Int, y: Int): Long = (x.toLong() shl 32) xor (y.toLong() and 0xffffffffL)

    /** Web mercator clips latitude to ±85.0511° so the world is square. */
    private const val MAX_LATITUDE = 85.05112877980659

    internal fun mercatorX(longitude: Double, worldPx: Double) = worldPx * ((longitude + 180.0) / 360.0)

    internal fun mercatorY(latitude: Double, worldPx: Double): Double {
        // At ±90° the sine is ±1 and the logarithm below would be infinite.
        val clamped = latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE)
        val sin = sin(clamped * PI / 180.0)
        // The north edge is 0 px and the equator is at half the world height.
        return worldPx * (0.5 - ln((1.0 + sin) / (1.0 - sin)) / (4.0 * PI))
    }

    private fun lngFromMercator(x: Double, worldPx: Double) = 360.0 * (x / worldPx) - 180.0

    private fun latFromMercator(y: Double, worldPx: Double): Double =
        atan(sinh((1.0 - 2.0 * y / worldPx) * PI)) * 180.0 / PI
}
