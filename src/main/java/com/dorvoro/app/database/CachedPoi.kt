package com.dorvoro.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility

/**
 * POI metadata. visibility + moderation hold the share/moderation
 * state and default when not provided.
 */
@Entity(tableName = "cached_pois")
data class CachedPoi(
    @PrimaryKey val id: Long,
    val title: String,
    val category: String,
    val description: String?,
    val lat: Double,
    val lng: Double,
    val syncedAt: Long,
    val visibility: Visibility? = null,
    val moderation: ModerationState = ModerationState.OK,
)
