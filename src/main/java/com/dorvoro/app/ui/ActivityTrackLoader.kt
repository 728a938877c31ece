/*
 * Fetches the track for a cached activity's id on the IO dispatcher and returns it to the
 * suspended caller.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.api.ActivityTrackDto
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.database.CachedActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivityTrackLoader(
    private val fragment: MapFragment,
    private val activity: CachedActivity,
) {
    suspend fun load(): ActivityTrackDto {
        return withContext(Dispatchers.IO) {
            // Errors from the API call are not caught here, so callers must handle them.
            ApiClient.get(fragment.requireContext()).activityTrack(activity.id)
        }
    }
}
