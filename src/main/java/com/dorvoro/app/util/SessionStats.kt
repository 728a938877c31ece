package com.dorvoro.app.util

import com.dorvoro.app.database.TrackPoint
import java.util.Locale

/**
 * Stats for a tracking session computed from its track points. Pure functions: the same points
 * in give the same answer out.
 *
 * Bad input is clamped rather than thrown on.
 */
internal object SessionStats {

    /** Speed at or above which the session counts as moving. */
    const val MOVING_MPS = 0.5

    /**
     * Distance summed within segments only, so the jump between two segments (e.g. across a
     * pause) is never counted.
     */
    fun distanceMeters(points: List<TrackPoint>): Double {
        // Legs whose two ends lie in different segments are skipped, so a list of fewer than two
        // points, or of one point per segment, sums to 0.
        var m = 0.0
        for (i in 1 until points.size) {
            if (points[i].segment != points[i - 1].segment) continue
            m += NavigationEngine.distanceMeters(
                points[i - 1].latitude, points[i - 1].longitude,
                points[i].latitude, points[i].longitude,
            )
        }
        return m
    }

    /**
     * Active time: the clock from start, minus everything spent paused. While a pause is in
     * progress the clock stops at the pause's start time.
     */
    fun timedSeconds(startedAtMillis: Long, pausedTotalMillis: Long, pausedAtMillis: Long, nowMillis: Long): Long {
        // A start time of zero or below means the session has not started, so no time is reported.
        if (startedAtMillis <= 0L) return 0L
        // A positive pause time means a pause is in progress, so the clock is frozen at that
        // moment.
        val upTo = if (pausedAtMillis > 0L) pausedAtMillis else nowMillis
        // Truncates to whole seconds and never goes below zero. For example, start 10_000, now
        // 75_500, paused 5_000 gives 60_500 ms, reported as 60.
        return ((upTo - startedAtMillis - pausedTotalMillis) / 1000).coerceAtLeast(0L)
    }

    /** One split: its ordinal, the seconds spent on it, and its own length in km. */
    data class Split(val number: Int, val seconds: Long, val distanceKm: Double, val partial: Boolean)

    /** Length of one whole split. */
    private const val SPLIT_METERS = 1000.0
    /** Shortest trailing partial split worth listing. */
    private const val MIN_TRAILING_METERS = 10.0
    /** Floating-point tolerance on the km boundary, so a leg summing to exactly a whole km still splits. */
    private const val BOUNDARY_EPSILON_M = 1e-6

    /**
     * Per-km splits from a track's points. A segment break is never crossed, and the moment a
     * boundary is crossed is interpolated linearly along the leg that crosses it. A trailing
     * partial split is added when at least [MIN_TRAILING_METERS] remain past the last whole km.
     */
    fun splits(points: List<TrackPoint>): List<Split> {
        // Fewer than two points have no leg, so there are no splits.
        if (points.size < 2) return emptyList()
        val out = mutableListOf<Split>()
        var covered = 0.0            // meters covered so far overall (across segments)
        var elapsed = 0L             // milliseconds elapsed at the current vertex
        var boundary = SPLIT_METERS  // next km boundary to cross
        var splitStart = 0L          // elapsed milliseconds at the current split's start
        var number = 1               // this split's ordinal
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            if (b.segment != a.segment) continue // a break is never crossed
            val legMeters = NavigationEngine.distanceMeters(a.latitude, a.longitude, b.latitude, b.longitude)
            // A fix that is earlier than the one before it adds no time, rather than negative
            // time.
            val legMillis = (b.timeMillis - a.timeMillis).coerceAtLeast(0L)
            // Zero-length legs are handled here because the boundary fraction below divides by
            // legMeters.
            if (legMeters <= 0.0) { // same-spot fixes carry time, not distance
                elapsed += legMillis
                continue
            }
            // Cross every km boundary this leg spans (a long straight can cross several).
            while (boundary <= covered + legMeters + BOUNDARY_EPSILON_M) {
                // This is the fraction of the leg at which the boundary falls. For example, 900 m
                // covered and a 200 m leg put the 1000 m mark at 0.5, so the split ends after half
                // the leg's time.
                val tEnd = ((boundary - covered) / legMeters)
                    .coerceIn(0.0, 1.0)
                val splitEnd = elapsed + Math.round(legMillis * tEnd)
                // Split seconds are truncated, and a whole split always reports exactly 1 km.
                out.add(Split(number, (splitEnd - splitStart) / 1000, SPLIT_METERS / 1000.0, partial = false))
                splitStart = splitEnd
                boundary += SPLIT_METERS
                number += 1
            }
            covered += legMeters
            elapsed += legMillis
        }
        // The trailing partial run — only when a real stub (>= MIN_TRAILING_METERS) remains past
        // the last whole km.
        val tailMeters = covered - (boundary - SPLIT_METERS)
        if (tailMeters >= MIN_TRAILING_METERS) {
            out.add(Split(number, (elapsed - splitStart) / 1000, tailMeters / 1000.0, partial = true))
        }
        return out
    }

    /**
     * The movement state with hysteresis: at or above [MOVING_MPS] is moving, below
     * [STANDSTILL_MPS] is stopped, and in the band between nothing flips — the previous state
     * carries through.
     */
    fun isMoving(speedMps: Double, wasMoving: Boolean): Boolean = when {
        // With the two thresholds, a speed of 0.4 m/s keeps whatever state came before.
        speedMps >= MOVING_MPS -> true
        speedMps < STANDSTILL_MPS -> false
        else -> wasMoving
    }

    /** Speed below which [isMoving] reports stopped. */
    const val STANDSTILL_MPS = 0.3

    /** Default span the recent speed is averaged over; also how old a live fix may be. */
    const val LIVE_WINDOW_MILLIS = 15_000L

    /** Shortest span worth averaging; anything shorter yields no speed. */
    private const val MIN_LIVE_WINDOW_MILLIS = 5_000L

    /**
     * Speed over the most recent [windowMillis] of the track, ending at the live fix. The live fix
     * is appended as a point when it is newer than the last recorded one. Averaging never
     * crosses a segment break.
     *
     * Null when there is no fresh live fix, no live position, no points, or less than
     * [MIN_LIVE_WINDOW_MILLIS] to average over.
     */
    fun recentSpeedMps(
        points: List<TrackPoint>,
        liveLat: Double?,
        liveLng: Double?,
        liveAtMillis: Long,
        nowMillis: Long,
        windowMillis: Long = LIVE_WINDOW_MILLIS,
    ): Double? {
        // A live time of zero or below means there is no live fix.
        if (liveAtMillis <= 0L) return null
        // A live fix older than the window is too stale to measure by.
        if (nowMillis - liveAtMillis > windowMillis) return null
        val trail = if (liveLat != null && liveLng != null) {
            // Without recorded points there is nothing to measure the live position against.
            val last = points.lastOrNull() ?: return null
            // A live fix that is not newer than the last point is already covered by the track.
            if (liveAtMillis <= last.timeMillis) {
                points
            } else {
                // The copy keeps the last point's segment, so the live leg is averaged together
                // with the track.
                points + last.copy(
                    id = 0L,
                    latitude = liveLat,
                    longitude = liveLng,
                    altitude = null,
                    timeMillis = liveAtMillis,
                )
            }
        } else {
            return null
        }
        var distance = 0.0
        var spanMillis = 0L
        var i = trail.size - 1
        // Walks backwards from the newest point until the window is filled or a segment break is
        // reached.
        while (i > 0) {
            val b = trail[i]
            val a = trail[i - 1]
            if (b.segment != a.segment) break // never average across an unrecorded jump
            val leg = (b.timeMillis - a.timeMillis).coerceAtLeast(0L)
            val legMeters = NavigationEngine.distanceMeters(
                a.latitude, a.longitude, b.latitude, b.longitude,
            )
            if (spanMillis + leg >= windowMillis) {
                // Only the part of this leg that fits in the window counts.
                distance += legMeters * (if (leg > 0) (windowMillis - spanMillis).toDouble() / leg else 0.0)
                spanMillis = windowMillis
                break
            }
            spanMillis += leg
            distance += legMeters
            i--
        }
        // Also covers a trail with a single point, where the loop never runs.
        if (spanMillis < MIN_LIVE_WINDOW_MILLIS) return null
        // The result is metres per second.
        return distance / (spanMillis / 1000.0)
    }

    // --- formatting ---

    fun formatDuration(seconds: Long): String {
        // Negative input shows as zero. Hours appear only when nonzero: 3725 renders "1:02:05",
        // and 125 renders "2:05".
        val s = seconds.coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Locale.ROOT keeps ASCII digits and separators whatever the device locale is.
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, sec)
        else "%d:%02d".format(Locale.ROOT, m, sec)
    }

    /** Pace as min:ss per km, so four minutes a kilometre renders "4:00". */
    fun formatPace(secondsPerKm: Double): String {
        // Rounding before splitting into minutes means 59.6 renders "1:00", not "0:60".
        val total = Math.round(secondsPerKm)
        return "%d:%02d".format(Locale.ROOT, total / 60, total % 60)
    }

    /** Average pace, seconds per km. Null below [MIN_DISTANCE_METERS] or without elapsed time. */
    fun paceSecondsPerKm(distanceMeters: Double, seconds: Long): Double? {
        if (distanceMeters < MIN_DISTANCE_METERS || seconds <= 0) return null
        // For example, 1800 s over 6000 m gives 300 s/km, which renders "5:00".
        return seconds * 1000.0 / distanceMeters
    }

    /** Below this distance, no speed or pace is shown at all. */
    private const val MIN_DISTANCE_METERS = 20.0

    /** Average speed, km/h — same [MIN_DISTANCE_METERS] gate as [paceSecondsPerKm]. */
    fun speedKmh(distanceMeters: Double, seconds: Long): Double? {
        // The same gate as paceSecondsPerKm, so speed and pace show or hide together.
        if (distanceMeters < MIN_DISTANCE_METERS || seconds <= 0) return null
        // m/s x 3.6 = km/h
        return distanceMeters / seconds * 3.6
    }
}
