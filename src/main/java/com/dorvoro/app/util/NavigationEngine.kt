package com.dorvoro.app.util

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Off-track-aware route navigation, pure data.
 */
object NavigationEngine {

    /**
     * Progress, remaining and total are in km; offTrackM is in meters. Each track vertex is read
     * as [lat, lng].
     */
    data class State(
        val progressKm: Double,
        val remainingKm: Double,
        val totalKm: Double,
        val offTrackM: Double,
        val offTrack: Boolean,
        val arrived: Boolean,
        val pastHalfway: Boolean,
    )

    const val OFF_TRACK_METERS = 50.0
    const val ARRIVAL_METERS = 30.0

    /** Cumulative km at each vertex (cum[0]=0). */
    fun cumulativeKm(track: List<List<Double>>): DoubleArray {
        val cum = DoubleArray(track.size)
        for (i in 1 until track.size) {
            cum[i] = cum[i - 1] + distanceMeters(track[i - 1][0], track[i - 1][1], track[i][0], track[i][1]) / 1000.0
        }
        return cum
    }

    /**
     * Compute nav state for a position. Arrival needs the end in reach and more than half the route
     * done, at this fix or, with [pastHalfway], at an earlier one.
     */
    fun evaluate(track: List<List<Double>>, lat: Double, lng: Double, pastHalfway: Boolean = false): State? {
        // Fewer than two vertices gives no segment to project onto. An empty track would also make
        // cum.last() throw.
        if (track.size < 2) return null
        val cum = cumulativeKm(track)
        val total = cum.last()

        // Project onto every segment; keep the minimum perpendicular distance.
        var bestDist = Double.MAX_VALUE
        var bestProgressKm = 0.0
        for (i in 0 until track.size - 1) {
            val (d, t) = pointToSegment(lat, lng, track[i], track[i + 1])
            // The strict < keeps the earliest segment on a tie, so where the route overlaps itself
            // the first pass wins.
            if (d < bestDist) {
                bestDist = d
                // Interpolates by the projection fraction. For example, cum 2.0 and 3.0 with t
                // 0.25 gives 2.25 km.
                bestProgressKm = cum[i] + (cum[i + 1] - cum[i]) * t
            }
        }
        val end = track.last()
        val nearEnd = distanceMeters(lat, lng, end[0], end[1]) <= ARRIVAL_METERS
        // The half-route rule stops a loop route, whose end sits at its start, from reporting
        // arrival at the start. With total 10 km, progress must exceed 5 km. Back at a loop's end
        // the fix may project onto its first segment, so an earlier fix past halfway counts too.
        val halfway = pastHalfway || bestProgressKm > total * 0.5
        val arrived = nearEnd && halfway
        return State(
            progressKm = bestProgressKm,
            remainingKm = (total - bestProgressKm).coerceAtLeast(0.0),
            totalKm = total,
            offTrackM = bestDist,
            offTrack = bestDist > OFF_TRACK_METERS,
            arrived = arrived,
            pastHalfway = halfway,
        )
    }

    private fun pointToSegment(lat: Double, lng: Double, a: List<Double>, b: List<Double>): Pair<Double, Double> {
        // Equirectangular local plane in meters (adequate at trail scale).
        val mPerDegLat = 111_320.0
        // Longitude scale uses the query latitude for the whole segment.
        val mPerDegLng = 111_320.0 * cos(Math.toRadians(lat))
        val px = (lng - a[1]) * mPerDegLng
        val py = (lat - a[0]) * mPerDegLat
        val bx = (b[1] - a[1]) * mPerDegLng
        val by = (b[0] - a[0]) * mPerDegLat
        val len2 = bx * bx + by * by
        val t = if (len2 == 0.0) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
        val dx = px - t * bx
        val dy = py - t * by
        return sqrt(dx * dx + dy * dy) to t
    }

    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val mPerDegLat = 111_320.0
        val mPerDegLng = 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2.0))
        val dx = (lng2 - lng1) * mPerDegLng
        val dy = (lat2 - lat1) * mPerDegLat
        return sqrt(dx * dx + dy * dy)
    }
}
