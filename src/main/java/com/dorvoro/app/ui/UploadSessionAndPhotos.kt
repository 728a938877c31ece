/*
 * Finishes a recorded session in two phases: on the IO dispatcher it loads the session's points,
 * optionally trims a stationary tail, uploads them as an activity, clears stored points and
 * refreshes the route cache; back on the caller's context it shows a toast and uploads photos. Any
 * exception becomes one error toast.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.ActivityUploader
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.util.StationaryTail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

internal suspend fun uploadSessionAndPhotos(
    context: Context,
    photos: List<Uri>,
    dorvoro: DorvoroApplication,
    sessionId: Long,
    trim: Boolean,
    title: String,
    type: String,
    visibility: Visibility?,
) {
    try {
        val (activity, lastPoint) = withContext(Dispatchers.IO) {
            var points = dorvoro.database.trackPointDao().getSession(sessionId)
            // detect gives an index or null; subList(0, it + 1) keeps that index too, so index 41
            // keeps 42 points.
            if (trim) StationaryTail.detect(points)?.let { points = points.subList(0, it + 1) }
            val activity = ActivityUploader.upload(context, title, type, points, visibility)
            // Reached only if the upload returned, so a failed upload leaves the points stored.
            dorvoro.database.trackPointDao().deleteAll()
            // Refresh the local route cache. Best-effort: a failed refresh just leaves the cache stale.
            runCatching { dorvoro.routeRepository.refresh(context) }
            activity to points.lastOrNull()
        }
        Toast.makeText(context, context.getString(R.string.upload_done, activity.title), Toast.LENGTH_LONG).show()
        // Attach the photos to the new activity, placed at the last recorded point if there is one.
        if (photos.isNotEmpty()) {
            PhotoUploads.run(
                dorvoro,
                photos,
                activity.id,
                fallbackLat = lastPoint?.latitude,
                fallbackLng = lastPoint?.longitude,
            )
        }
    } catch (e: Exception) {
        // Missing API configuration or HTTP 401 means signed out; other errors show their message,
        // or "?".
        val signedOut = e is ApiClient.NotConfiguredException || (e is HttpException && e.code() == 401)
        val message = if (signedOut) context.getString(R.string.upload_signed_out)
        else context.getString(R.string.upload_failed, e.message ?: "?")
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
