/*
 * Serializes the track points to GPX text with GpxWriter and encodes it as UTF-8 bytes, then sends
 * it as a multipart file alongside plain-text title and activity-type parts through the ApiClient
 * upload call, returning the server's reply.
 */
package com.dorvoro.app.data

import android.content.Context
import com.dorvoro.app.api.ActivityUploadDto
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.util.GpxWriter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds a standalone GPX from the points and uploads it with its title,
 * activity type and optional visibility.
 */
object ActivityUploader {

    suspend fun upload(
        context: Context,
        title: String,
        activityType: String,
        points: List<TrackPoint>,
        visibility: Visibility? = null,
    ): ActivityUploadDto {
        val gpx = GpxWriter.write(title, points)
        // The encoding is set explicitly, so the upload does not depend on the platform default
        // charset.
        val bytes = gpx.toByteArray(Charsets.UTF_8)
        // Every upload uses the same form field name and filename.
        val file = MultipartBody.Part.createFormData(
            name = "file",
            filename = "dorvoro-session.gpx",
            body = bytes.toRequestBody("application/gpx+xml".toMediaType()),
        )
        // One text/plain type serves all three text parts.
        val text = "text/plain".toMediaType()
        // With no visibility, null is passed in place of that part.
        return ApiClient.get(context).uploadActivity(
            file = file,
            title = title.toRequestBody(text),
            activityType = activityType.toRequestBody(text),
            visibility = visibility?.wire?.toRequestBody(text),
        )
    }
}
