package com.dorvoro.app.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A single recorded fix belonging to a tracking session. */
@Entity(
    tableName = "track_points",
    indices = [Index("sessionId")]
)
/**
 * An id of 0 lets Room assign the key on insert. The sessionId index serves the per-session
 * queries.
 */
data class TrackPoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val latitude: Double,
    val longitude: Double,
    val altitude: Double?,          // null when unknown
    val timeMillis: Long,           // epoch millis of the fix
    val segment: Int = 0
)
