package com.dorvoro.app.data

import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.PhotoDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.CachedPhoto

/**
 * Selection and paging rules for the photo layer: which photos become map markers, and where
 * the next page starts.
 */
object PhotoLayer {
    const val PAGE_SIZE = 500

    const val MAX_PAGES = 50

    fun offsetOfPage(page: Int, pageSize: Int = PAGE_SIZE) = page * pageSize

    /** Whether there may be yet another page after this one: only a full page suggests so. */
    fun hasMorePagesAfter(received: Int, pageSize: Int = PAGE_SIZE): Boolean = received >= pageSize

    /** The photos that have coordinates, one per id, as cache rows stamped with [syncedAt]. */
    fun onMap(photos: List<PhotoDto>, syncedAt: Long): List<CachedPhoto> =
        photos.asSequence()
            .filter { it.lat != null && it.lng != null }
            .distinctBy { it.id }
            .map {
                CachedPhoto(
                    id = it.id, activityId = it.activityId, poiId = it.poiId,
                    caption = it.caption, lat = it.lat!!, lng = it.lng!!, takenAt = it.takenAt,
                    thumbPath = it.thumbUrl, syncedAt = syncedAt,
                    visibility = Visibility.fromWire(it.visibility),
                    followsParent = it.followsParent,
                    moderation = ModerationState.fromWire(it.moderationState)
                )
            }
            .toList()
}
