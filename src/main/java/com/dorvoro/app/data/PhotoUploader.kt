package com.dorvoro.app.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PhotoDto
import com.dorvoro.app.util.UploadFailures
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Uploads a photo together with its location.
 *
 * The position comes from the photo's own metadata when it has any; failing that, from
 * the fallback coordinates the caller passes. A photo the server refuses for lacking a
 * position is reported with its own exception.
 */
object PhotoUploader {

    private const val DEFAULT_MIME = "image/jpeg"

    /** The backend's reason code for a position-less photo, returned with a 422. */
    private const val NO_POSITION_CODE = "photo_without_position"

    /**
     * The server refused the photo because it carries no position.
     */
    class PhotoWithoutPositionException : Exception("This picture carries no location")

    /**
     * The bytes behind a picked image could not be read.
     */
    class PhotoUnreadableException(cause: Throwable?) :
        Exception("Could not read the selected photo", cause)

    /**
     * The server refused the image for a reason of its own, carrying what it said.
     */
    class PhotoRefusedException(val status: Int, val detail: String?, cause: Throwable) :
        Exception("The server refused the photo ($status)", cause)

    suspend fun upload(
        context: Context,
        uri: Uri,
        activityId: Long?,
        poiId: Long? = null,
        lat: Double? = null,
        lng: Double? = null,
    ): PhotoDto {
        val resolver = context.contentResolver
        /**
         * A uri with no reported type is sent as JPEG.
         */
        val mime = resolver.getType(uri) ?: DEFAULT_MIME

        /**
         * The same bytes are both uploaded and searched for EXIF, so the position always describes
         * the file the server receives.
         */
        val bytes = read(resolver, uri)
        /**
         * EXIF coordinates win over the caller's lat and lng even when both are present and
         * differ.
         */
        val position = PhotoPositions.resolve(PhotoPositions.fromExif(bytes), lat, lng)

        val part = MultipartBody.Part.createFormData(
            "file",
            fileName(context, uri, mime),
            bytes.toRequestBody(mime.toMediaType()),
        )
        val text = "text/plain".toMediaType()
        try {
            return ApiClient.get(context).uploadPhoto(
                part,
                activityId?.toString()?.toRequestBody(text),
                poiId?.toString()?.toRequestBody(text),
                position?.lat?.toString()?.toRequestBody(text),
                position?.lng?.toString()?.toRequestBody(text),
            )
        } catch (e: HttpException) {
            // Only a 422 carrying the backend's reason code reads as a position problem;
            // anything else is passed on with whatever the server said.
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            // The error body is read once here and reused for both the match and the detail.
            if (e.code() == 422 && body.orEmpty().contains(NO_POSITION_CODE)) {
                throw PhotoWithoutPositionException()
            }
            // Any other status, or a 422 without the reason code, ends up here.
            throw PhotoRefusedException(e.code(), UploadFailures.detailFrom(body), e)
        }
    }

    /**
     * The image's bytes, read from its MediaStore original when possible and from the
     * picked uri otherwise.
     */
    private fun read(resolver: ContentResolver, uri: Uri): ByteArray {
        val original = MediaStoreOriginals.of(uri)

        // A null stream yields null rather than an exception, so it falls through exactly like a
        // failed read.
        val fromOriginal = runCatching { resolver.openInputStream(original)?.use { it.readBytes() } }
        fromOriginal.getOrNull()?.let { return it }

        // No distinct original to fall back to, so the first failure is the only one to report.
        if (original == uri) throw PhotoUnreadableException(fromOriginal.exceptionOrNull())

        Log.w(TAG, "Original-copy read failed for $original; falling back to the picked uri", fromOriginal.exceptionOrNull())
        val fromPick = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }
        // The picked uri's failure is preferred as the cause; if both streams were null, the cause
        // is null.
        return fromPick.getOrNull()
            ?: throw PhotoUnreadableException(fromPick.exceptionOrNull() ?: fromOriginal.exceptionOrNull())
    }

    private const val TAG = "PhotoUploader"

    private fun fileName(context: Context, uri: Uri, mime: String): String {
        val displayName = runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or an empty cursor gives null, which leads to the generated
                // name.
                if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
            }
        }.getOrNull()
        // A display name without an extension, e.g. "IMG_0042", is replaced by a name built from
        // the MIME type.
        if (!displayName.isNullOrEmpty() && displayName.substringAfterLast('.', "").isNotEmpty()) {
            return displayName
        }
        val ext = when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
        return "photo.$ext"
    }
}
