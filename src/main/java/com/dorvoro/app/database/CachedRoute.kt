package com.dorvoro.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility

/**
 * Route metadata (track points stored in JSON field).
 */
@Entity(tableName = "cached_routes")
data class CachedRoute(
    @PrimaryKey val id: Long,
    val title: String,
    val folder: String,
    val activityType: String?,
    val distanceKm: Double?,
    val trackJson: String,
    val syncedAt: Long,
    // Walk/discovery status of the route.
    val walkStatus: WalkStatus = WalkStatus.NOT_WALKED,
    val walkedCount: Int = 0,
    val lastWalkedAt: String? = null,
    val bestCoveragePct: Double? = null,
    val elevationGainM: Double? = null,
    val description: String? = null,
    val createdAt: String? = null,
    // Share/moderation state; left at defaults when not provided.
    val visibility: Visibility? = null,
    val shareLock: String? = null,
    val moderation: ModerationState = ModerationState.OK,
)
