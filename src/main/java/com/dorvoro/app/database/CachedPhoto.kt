package com.dorvoro.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility

/**
 * Photo metadata with local thumbnail path.
 */
@Entity(tableName = "cached_photos")
data class CachedPhoto(
    @PrimaryKey val id: Long,
    val activityId: Long?,
    val poiId: Long?,
    val caption: String?,
    val lat: Double,
    val lng: Double,
    val takenAt: String?,
    val thumbPath: String?,
    val syncedAt: Long,
    // Share + moderation state; left at defaults when not provided.
    val visibility: Visibility? = null,
    val followsParent: Boolean = false,
    val moderation: ModerationState = ModerationState.OK,
)
