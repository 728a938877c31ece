package com.dorvoro.app.util

import com.dorvoro.app.database.TrackPoint
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * ## Elevation gain (D+) along the path, not between spikes
 *
 * Sum the rises of the distance-*smoothed* height profile, after removing the bogus
 * "impossible climb" step heights.
 *
 * ### Why the steps are removed first
 *
 * A jump between adjacent timestamped heights that is both larger than [IMPOSSIBLE_STEP_M]
 * and faster than [IMPOSSIBLE_CLIMB_MS] is not rise in the rider's path but a receiver
 * fault. Height samples within [REACQUISITION_PAD_M] of path on each side of any such step
 * are ignored as reacquisition glitches; the remaining heights are kept in distance order.
 *
 * ### Smoothing and the threshold
 *
 * Heights are averaged over a window measured in distance along the path, not in sample
 * count. The threshold is small (default 3 m) because the smoothing already removed most of
 * the noise; a big value would clip real short climbs.
 */
object ElevationGain {

    /** Vertical speed (m/s) between adjacent samples above which a step is treated as a fault. */
    const val IMPOSSIBLE_CLIMB_MS = 2.0

    /** Ignore small absolute adjacent-sample jumps; they are normal at their tolerated speed. */
    const val IMPOSSIBLE_STEP_M = 20.0

    /** Distance-smoothing window. Low enough to preserve a real short climb, high enough to average phone noise. */
    const val SMOOTHING_WINDOW_M = 50.0

    /** Smallest rise that counts, applied to the smoothed profile. */
    const val THRESHOLD_M = 3.0

    /** Path distance on each side of an impossible step whose heights are ignored. */
    const val REACQUISITION_PAD_M = SMOOTHING_WINDOW_M * 2

    /** Gain of a recorded track. */
    fun ofTrack(
        points: List<TrackPoint>,
        windowM: Double = SMOOTHING_WINDOW_M,
        thresholdM: Double = THRESHOLD_M,
    ): Double? = of(
        points.map { Sample(it.latitude, it.longitude, it.altitude, it.timeMillis) },
        windowM,
        thresholdM,
    )

    /**
     * Gain from raw height samples in path order, rounded to one decimal; `null` when fewer
     * than two heights remain.
     */
    fun of(
        samples: List<Sample>,
        windowM: Double = SMOOTHING_WINDOW_M,
        thresholdM: Double = THRESHOLD_M,
    ): Double? {
        // Reacquisition heights are dropped before the series is built, so nearby glitches never
        // reach the smoothing average.
        val resampled = heightSeries(withoutReacquisitionHeights(samples))
        if (resampled.heights.size < 2) return null
        val gain = countRises(smooth(resampled.distances, resampled.heights, windowM), thresholdM)
        // Rounds to one decimal, e.g. 123.46 → 1234.6 → 1235 → 123.5.
        return (gain * 10).roundToLong() / 10.0
    }

    /** Ignore receiver altitudes recovered immediately after a path-incompatible jump. */
    internal fun withoutReacquisitionHeights(samples: List<Sample>): List<Sample> {
        val windows = reacquisitionWindows(samples)
        if (windows.isEmpty()) return samples
        return samples.mapIndexed { index, sample ->
            if (windows.any { (start, end) -> index in start..end }) sample.copy(altitude = null) else sample
        }
    }

    /** Indices where the implied climb rate between adjacent timestamped heights is impossible. */
    private fun impossibleSteps(samples: List<Sample>): List<Int> =
        (0 until maxOf(0, samples.size - 1)).filter { index ->
            val a = samples[index]
            val b = samples[index + 1]
            // A pair missing a time or a height is never flagged, so untimed tracks keep every
            // height.
            val aTime = a.timeMillis ?: return@filter false
            val bTime = b.timeMillis ?: return@filter false
            val aAltitude = a.altitude ?: return@filter false
            val bAltitude = b.altitude ?: return@filter false
            // The abs keeps out-of-order timestamps comparable; sec > 0 skips duplicate timestamps
            // instead of dividing by zero.
            val sec = abs(bTime - aTime) / 1000.0
            val climb = abs(bAltitude - aAltitude)
            // Both limits must be exceeded: 25 m in 10 s (2.5 m/s) is flagged, 25 m in 20 s is
            // not, and 15 m in 1 s is not.
            sec > 0 && climb > IMPOSSIBLE_STEP_M && climb / sec > IMPOSSIBLE_CLIMB_MS
        }

    /**
     * Sample-index ranges containing heights to discard, with overlapping windows already
     * merged. Both ends of each range are inclusive.
     */
    private fun reacquisitionWindows(samples: List<Sample>): List<Pair<Int, Int>> {
        val steps = impossibleSteps(samples)
        if (steps.isEmpty()) return emptyList()
        // Cumulative path distance per sample, with along[0] = 0, so it never decreases.
        val along = DoubleArray(samples.size)
        for (index in 1 until samples.size) {
            along[index] = along[index - 1] +
                NavigationEngine.distanceMeters(
                    samples[index - 1].lat, samples[index - 1].lng,
                    samples[index].lat, samples[index].lng,
                )
        }
        val windows = mutableListOf<Pair<Int, Int>>()
        for (step in steps) {
            var start = step
            var end = step + 1
            // Each side grows until the first sample at least the pad away, and that sample is
            // inside the discarded range too.
            while (start > 0 && along[step] - along[start] < REACQUISITION_PAD_M) start--
            while (end < samples.lastIndex && along[end] - along[step + 1] < REACQUISITION_PAD_M) end++
            val previous = windows.lastOrNull()
            // Steps arrive in ascending index order, so only the last window can overlap the new
            // one.
            if (previous != null && start <= previous.second) {
                windows[windows.lastIndex] = previous.first to maxOf(previous.second, end)
            } else {
                windows.add(start to end)
            }
        }
        return windows
    }

    private class Series(val distances: DoubleArray, val heights: DoubleArray)

    /** A raw recorder height in path order. Without `timeMillis` no step is judged impossible. */
    data class Sample(
        val lat: Double,
        val lng: Double,
        val altitude: Double?,
        val timeMillis: Long? = null,
    )

    private fun heightSeries(samples: List<Sample>): Series {
        val distances = ArrayList<Double>(samples.size)
        val heights = ArrayList<Double>(samples.size)
        var along = 0.0
        var previous: Sample? = null
        for (sample in samples) {
            // Distance still accumulates over samples with no height, so kept heights stay at
            // their true path positions.
            previous?.let { along += NavigationEngine.distanceMeters(it.lat, it.lng, sample.lat, sample.lng) }
            previous = sample
            val altitude = sample.altitude ?: continue
            distances += along
            heights += altitude
        }
        return Series(distances.toDoubleArray(), heights.toDoubleArray())
    }

    /** Average every sample at most `windowM / 2` metres away; missing ends use available points. */
    private fun smooth(distances: DoubleArray, heights: DoubleArray, windowM: Double): DoubleArray {
        // A non-positive window leaves the heights unsmoothed.
        if (windowM <= 0) return heights
        val radius = windowM / 2
        // Prefix sums make each window mean O(1): for heights 10, 12, 14, the prefix is 0, 10, 22,
        // 36, and the mean of the last two is (36 − 10) / 2 = 13.
        val prefix = DoubleArray(heights.size + 1).also { p -> heights.forEachIndexed { i, h -> p[i + 1] = p[i] + h } }
        val result = DoubleArray(heights.size)
        var first = 0
        var endExclusive = 0
        for (target in distances.indices) {
            val at = distances[target]
            // Distances never decrease, so both bounds only move forward; the window always holds
            // the target itself, so the divisor is at least 1.
            while (distances[first] < at - radius) first++
            while (endExclusive < heights.size && distances[endExclusive] <= at + radius) endExclusive++
            result[target] = (prefix[endExclusive] - prefix[first]) / (endExclusive - first)
        }
        return result
    }

    /**
     * Hill-climb over a smoothed series: a rise from trough to peak counts in full when it is
     * at least [thresholdM], once a drop of at least [thresholdM] closes it or the series ends.
     */
    private fun countRises(heights: DoubleArray, thresholdM: Double): Double {
        var gain = 0.0
        // The caller guarantees at least two heights.
        var trough = heights[0]
        var peak = heights[0]
        for (h in heights.drop(1)) {
            when {
                h > peak -> peak = h
                // With threshold 3, the series 100, 104, 103, 108, 104 gives a gain of 8, because
                // a 1 m dip does not split the climb.
                peak - h >= thresholdM -> {
                    if (peak - trough >= thresholdM) gain += peak - trough
                    trough = h
                    peak = h
                }
                // A rise below threshold is dropped here: 100, 102, 99 resets to 99 with no gain.
                h < trough -> {
                    trough = h
                    peak = h
                }
            }
        }
        // A climb still open at the end counts without a closing drop.
        if (peak - trough >= thresholdM) gain += peak - trough
        return gain
    }
}
