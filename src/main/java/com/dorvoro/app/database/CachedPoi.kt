package com.dorvoro.app.database

import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.Visibility

/**
 * POI metadata. visibility + moderation hold the share/moderation
 * state and default when not provided.
 */
data class CachedPoi(
    val id: Long,
    val title: String,
    val category: String,
    val description: String?,
    val lat: Double,
    val lng: Double,
    val syncedAt: Long,
    val visibility: Visibility? = null,
    val moderation: ModerationState = ModerationState.OK,
)
