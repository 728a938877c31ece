// Stands in for the Dorvoro server's geometry: distances, boxes and line simplification on tracks.
package com.dorvoro.stub

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val EARTH_M = 6_371_000.0

    /** Great-circle distance in metres. */
    fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_M * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    fun metres(a: Sample, b: Sample): Double = metres(a.lat, a.lng, b.lat, b.lng)

    /** Length of a line in kilometres. */
    fun lengthKm(points: List<Sample>): Double = points.zipWithNext { a, b -> metres(a, b) }.sum() / 1000.0

    /** Sum of the rises along the line, in metres (null when no point has an elevation). */
    fun climbM(points: List<Sample>): Double? {
        val ele = points.mapNotNull { it.ele }
        if (ele.isEmpty()) return null
        return ele.zipWithNext { a, b -> (b - a).coerceAtLeast(0.0) }.sum()
    }

    class Box(val minLat: Double, val maxLat: Double, val minLng: Double, val maxLng: Double) {
        fun contains(lat: Double, lng: Double) = lat in minLat..maxLat && lng in minLng..maxLng
        fun intersects(o: Box) = minLat <= o.maxLat && o.minLat <= maxLat && minLng <= o.maxLng && o.minLng <= maxLng
    }

    fun box(points: List<Sample>): Box? = if (points.isEmpty()) null else
        Box(points.minOf { it.lat }, points.maxOf { it.lat }, points.minOf { it.lng }, points.maxOf { it.lng })

    /** Distance in metres from a point to the nearest point of a line (equirectangular near the line). */
    fun metresToLine(lat: Double, lng: Double, line: List<Sample>): Double {
        if (line.isEmpty()) return Double.MAX_VALUE
        if (line.size == 1) return metres(lat, lng, line[0].lat, line[0].lng)
        val kx = 111_320.0 * cos(Math.toRadians(lat))
        val ky = 110_540.0
        return line.zipWithNext { a, b ->
            val ax = (a.lng - lng) * kx; val ay = (a.lat - lat) * ky
            val bx = (b.lng - lng) * kx; val by = (b.lat - lat) * ky
            val dx = bx - ax; val dy = by - ay
            val len = dx * dx + dy * dy
            val t = if (len == 0.0) 0.0 else (-(ax * dx + ay * dy) / len).coerceIn(0.0, 1.0)
            val px = ax + t * dx; val py = ay + t * dy
            sqrt(px * px + py * py)
        }.min()
    }

    /** Douglas–Peucker simplification keeping points farther than [toleranceM] from the simplified line. */
    fun simplify(points: List<Sample>, toleranceM: Double): List<Sample> {
        if (points.size < 3) return points
        val keep = BooleanArray(points.size).also { it[0] = true; it[points.size - 1] = true }
        val stack = ArrayDeque<Pair<Int, Int>>().apply { add(0 to points.size - 1) }
        while (stack.isNotEmpty()) {
            val (from, to) = stack.removeLast()
            var worst = -1
            var worstD = toleranceM
            for (i in from + 1 until to) {
                val d = metresToLine(points[i].lat, points[i].lng, listOf(points[from], points[to]))
                if (d > worstD) { worst = i; worstD = d }
            }
            if (worst > 0) { keep[worst] = true; stack.add(from to worst); stack.add(worst to to) }
        }
        return points.filterIndexed { i, _ -> keep[i] }
    }
}
