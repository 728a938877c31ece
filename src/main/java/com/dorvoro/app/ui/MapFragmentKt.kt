package com.dorvoro.app.ui

import com.dorvoro.app.R
import com.dorvoro.app.data.FriendLayer

internal val FRIEND_LAYER_ROWS = listOf(
    FriendLayer.PHOTOS to R.string.friends_layer_photos,
    FriendLayer.ROUTES to R.string.friends_layer_routes,
    FriendLayer.ACTIVITIES to R.string.friends_layer_activities,
    FriendLayer.POIS to R.string.friends_layer_places,
)

/** Stat tile indices. */
internal const val TILE_ELAPSED = 0
internal const val TILE_DISTANCE = 1
internal const val TILE_AVERAGE = 2
internal const val TILE_CURRENT = 3

internal const val FIT_PADDING_DP = 48
/**
 * Caps zoom when fitting, so a very small extent is not zoomed in too far.
 */
internal const val FIT_MAX_ZOOM = 16.0
// How long the photo-upload status stays up after an update.
internal const val UPLOAD_STATUS_FADE_MS = 6000L
// Line and casing widths of the live session's trail.
internal const val SESSION_TRAIL_WIDTH = 6f
/**
 * The casing is 4 wider than the trail so it shows around the line.
 */
internal const val SESSION_TRAIL_CASING_WIDTH = 10f

// Zoom level used at handoff.
internal const val HANDOFF_ZOOM = 14.0
