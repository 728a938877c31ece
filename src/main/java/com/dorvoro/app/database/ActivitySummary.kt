/*
 * Room entity for one activity_summary row. The indices on the start coordinates and on moderation
 * back position and moderation lookups.
 */
package com.dorvoro.app.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility

/**
 * The lightweight per-activity summary: the columns needed to list and filter activities,
 * with no route geometry.
 */
@Entity(
    tableName = "activity_summary",
    indices = [
        Index(value = ["start_lat", "start_lng"]),
        Index(value = ["moderation"])
    ],
)
/**
 * Rows are keyed by id, so a REPLACE insert with an existing id overwrites the whole row. The
 * defaults let callers leave out the flag, visibility, share-lock, source and moderation fields,
 * with moderation falling back to OK.
 */
data class ActivitySummary(
    @PrimaryKey val id: Long,
    val title: String,
    val description: String?,
    val activityType: String?,
    val date: String?,
    val distanceKm: Double?,
    val durationSec: Double?,
    val elevationGainM: Double?,
    @ColumnInfo(name = "start_lat") val startLat: Double?,
    @ColumnInfo(name = "start_lng") val startLng: Double?,
    val routeKey: String?,
    val isFavorited: Boolean = false,
    val isIgnored: Boolean = false,
    val syncedAt: Long,
    val visibility: Visibility? = null,
    @ColumnInfo(name = "share_lock") val shareLock: String? = null,
    val source: String? = null,
    val moderation: ModerationState = ModerationState.OK,
) {
    /**
     * A getter with no backing field, so Room stores no column for it. It is true only when both
     * coordinates are non-null.
     */
    val hasPosition: Boolean get() = startLat != null && startLng != null
}
