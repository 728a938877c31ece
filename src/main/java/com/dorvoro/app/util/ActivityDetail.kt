package com.dorvoro.app.util

import com.dorvoro.app.api.ActivitySegmentDto

/**
 * Pure helpers for the activity detail screen, kept free of Android/Compose so they
 * are unit-testable on the JDK: splits with a flagged short lap; the profile appears
 * only when the stream carries enough elevation points; a panel shows only when it
 * has real data; and photos are excluded from the media panel when they are POI
 * photos or belong to another activity.
 */
object ActivityDetail {

    /** Below this many elevation points a fetched series would be too coarse to draw. */
    const val MIN_ELEVATION_POINTS = 5

    /** A split shorter than this distance in km counts as a short lap. */
    private const val FULL_LAP_KM = 0.995

    /**
     * Map the segments to numbered splits, flagging a segment shorter than
     * [FULL_LAP_KM] as a short lap. Returns an empty list when there are no
     * segments to show.
     */
    internal fun splits(segments: List<ActivitySegmentDto>): List<SessionStats.Split> {
        if (segments.isEmpty()) return emptyList()
        return segments.mapIndexed { index, s ->
            SessionStats.Split(index + 1, s.duration.toLong(), s.distance, s.distance < FULL_LAP_KM)
        }
    }

    /** Whether an optional metric series is drawable: at least two non-null samples. */
    fun hasSeries(values: List<Double?>): Boolean = values.count { it != null } >= 2

    /** Cadence is shown in rpm for `cycle` activities. */
    fun cadenceUnitIsRpm(type: String?): Boolean = type == "cycle"

    /** The profile chart needs enough elevation samples to be meaningful. */
    fun hasProfile(elevation: List<Double>): Boolean = elevation.size >= MIN_ELEVATION_POINTS

    /**
     * Photos shown in the media panel: attached to this activity, POIs excluded, and
     * newest first (ties broken by the higher id).
     */
    fun <T> photosOf(
        photos: List<T>,
        activityId: Long,
        activityIdOf: (T) -> Long?,
        poiIdOf: (T) -> Long?,
        takenAtOf: (T) -> String?,
        idOf: (T) -> Long?,
    ): List<T> = photos
        .filter { activityIdOf(it) == activityId && poiIdOf(it) == null }
        .sortedWith(
            compareByDescending<T> { takenAtOf(it) ?: "" }
                .thenByDescending { idOf(it) },
        )
}
