package com.dorvoro.app.ui

import com.dorvoro.app.api.ActivityTrackDto
import com.dorvoro.app.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background loader for the activity detail in
 *  [MapFragment.loadActivityExtras]; any failure yields `null`. */
internal class ActivityDetailLoader(
    private val fragment: MapFragment,
    private val activityId: Long,
) {
    suspend fun load(): ActivityTrackDto? {
        return withContext(Dispatchers.IO) {
            // Catches failures from requireContext on a detached fragment too, not only the
            // network call; all become null.
            runCatching {
                ApiClient.get(fragment.requireContext()).activityTrack(activityId)
            }.getOrNull()
        }
    }
}
