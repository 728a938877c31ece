package com.dorvoro.app.ui

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.dorvoro.app.util.Related
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * A friend's photo gets the friend's groups; otherwise the online groups are
 * used, falling back to matching against local data when the request fails.
 */
internal suspend fun PhotoViewer.paintRelatedGroups(
    relatedContext: Related.Context, photo: PhotoViewer.Photo, scroll: View, row: LinearLayout,
) {
    val groups = when (relatedContext) {
        is Related.Context.Friend -> friendGroups(relatedContext.username, photo.id)
        else -> {
            // A failed request becomes null here, which selects the local match below.
            val online = runCatching {
                withContext(Dispatchers.IO) { fetchOnlineRelated(photo) }
            }.getOrNull()?.let { Related.fromDto(it) }
            // runCatching also swallows the cancellation of a viewer closed meanwhile; stop here
            // rather than read the repository through a detached viewer.
            currentCoroutineContext().ensureActive()
            // Each repository flow is read once with first(); later changes are not picked up.
            online ?: Related.offlineForPhoto(
                photo.activityId,
                photo.poiId,
                photo.takenAt,
                photo.lat,
                photo.lng,
                repository.observeActivityList().first(),
                repository.observeAll().first(),
                repository.observePois().first(),
            )
        }
    }
    // The viewer may have moved to another photo while loading.
    if (current()?.id != photo.id) return
    // Every group's items land in one row, in the map's iteration order.
    groups.values.flatten().forEach { row.addView(link(it, relatedContext)) }
    if (relatedContext == Related.Context.Own) {
        // Only the user's own photos get a link fitting all items; skipped when bounds gives null.
        Related.bounds(groups.values.flatten())?.let { row.addView(fitLink(it)) }
    }
    // The strip shows only if at least one link was added.
    scroll.isVisible = row.childCount > 0
}
