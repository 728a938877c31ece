/*
 * Runs the spot deletion through the repository and turns its SocialResult into either closing the
 * page or a long toast.
 */
package com.dorvoro.app.ui

import android.widget.Toast
import com.dorvoro.app.R
import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.data.SocialResult

// Deletes the spot and finishes the page when that worked; otherwise
// shows why it failed.
class PoiDeleteAction(
    private val repository: RouteRepository,
    private val activity: PoiPageActivity,
    private val poiId: Long,
) {
    /**
     * Suspends while the repository works, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        // failureText is given the needs-connection and the generic failure strings and picks one
        // of them from result.failure.
        when (val result = repository.deletePoi(activity, poiId)) {
            is SocialResult.Ok -> activity.finish()
            is SocialResult.Failed -> Toast.makeText(
                activity,
                activity.failureText(
                    result.failure,
                    R.string.poi_delete_needs_connection,
                    R.string.poi_delete_failed,
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
