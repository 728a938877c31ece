package com.dorvoro.app.util

import com.dorvoro.app.database.TrackPoint

/** Finds where a recording ends in a stretch of standing still. */
internal object StationaryTail {
    /**
     * A tail counts as stationary when its points stay within [RADIUS_M] of the last point for at
     * least [MIN_SECONDS].
     */
    object Threshold {
        const val MIN_SECONDS = 120L
        const val RADIUS_M = 25.0
    }

    /**
     * Trimming must keep at least this many points: the recording up to the tail's first point,
     * that point included.
     */
    private const val MIN_KEPT_POINTS = 3

    /** The first index of the stationary tail, or null when the recording does not end standing still. */
    fun detect(points: List<TrackPoint>): Int? {
        // An empty recording has no tail.
        val last = points.lastOrNull() ?: return null
        var cut = points.lastIndex
        // Each point is compared with the last point, not with its neighbour. The walk stops at
        // the first point that is outside the radius or in another segment.
        while (cut > 0 && points[cut - 1].segment == last.segment && within(points[cut - 1], last)) cut--
        if (cut + 1 < MIN_KEPT_POINTS) return null
        // The tail must also last long enough. Two minutes of standing still is the least that
        // counts.
        if (last.timeMillis - points[cut].timeMillis < Threshold.MIN_SECONDS * 1000L) return null
        return cut
    }

    /** Seconds spent in the tail starting at [cut]. */
    fun seconds(points: List<TrackPoint>, cut: Int): Long =
        (points.last().timeMillis - points[cut].timeMillis) / 1000

    /**
     * The radius check is inclusive, so a point exactly 25 m away still counts as within.
     */
    private fun within(a: TrackPoint, b: TrackPoint): Boolean =
        NavigationEngine.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude) <= Threshold.RADIUS_M
}
