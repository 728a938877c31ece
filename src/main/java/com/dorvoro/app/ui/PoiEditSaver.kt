/*
 * Sends the edited title, category and description to the repository and reports the SocialResult
 * by toast: a short saved message on success, a long explanatory one on failure.
 */
package com.dorvoro.app.ui

import android.widget.Toast
import com.dorvoro.app.R
import com.dorvoro.app.data.RouteRepository
import com.dorvoro.app.data.SocialResult

// Applies an edit and reports the outcome in plain language.
class PoiEditSaver(
    private val repository: RouteRepository,
    private val activity: PoiPageActivity,
    private val poiId: Long,
    private val title: String,
    private val category: String,
    private val description: String,
) {
    /**
     * Suspends, so call it from a coroutine; the values are fixed when the object is built, so
     * each edit needs a new instance.
     */
    suspend operator fun invoke() {
        // failureText chooses between the needs-connection text and the generic failed text from
        // result.failure.
        when (val result = repository.editPoi(activity, poiId, title, category, description)) {
            is SocialResult.Ok -> Toast.makeText(
                activity,
                R.string.poi_edit_saved,
                Toast.LENGTH_SHORT,
            ).show()
            is SocialResult.Failed -> Toast.makeText(
                activity,
                activity.failureText(
                    result.failure,
                    R.string.poi_edit_needs_connection,
                    R.string.poi_edit_failed,
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
