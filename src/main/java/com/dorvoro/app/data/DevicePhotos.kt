/*
 * Reads images from the device's MediaStore and works out what gallery access the app holds.
 * accessOf checks three permission grants and passes them, with the SDK level, to MediaAccess.of.
 * emptyReason combines that access with a photo count to explain an empty grid, and
 * requiredPermissions picks what to request for an SDK level. query returns each image row the
 * resolver yields, newest taken first.
 */
package com.dorvoro.app.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat

/**
 * Reads the phone's own gallery and reports what access the app has to it.
 */
object DevicePhotos {

    /** Android 14's partial selection arrives as
     *  READ_MEDIA_VISUAL_USER_SELECTED; MediaAccess.of decides from the SDK
     *  level and the three grants. */
    fun accessOf(context: Context): MediaAccess = MediaAccess.of(
        sdkInt = Build.VERSION.SDK_INT,
        readMediaImages = granted(context, Manifest.permission.READ_MEDIA_IMAGES),
        readExternalStorage = granted(context, Manifest.permission.READ_EXTERNAL_STORAGE),
        userSelected = granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED),
    )

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /** The permissions to ask for. ACCESS_MEDIA_LOCATION keeps a photo's
     *  coordinates from being redacted on read. */
    fun requiredPermissions(sdkInt: Int): List<String> = buildList {
        // From SDK 33 READ_MEDIA_IMAGES is requested and below it READ_EXTERNAL_STORAGE, so on 32
        // the list is READ_EXTERNAL_STORAGE then ACCESS_MEDIA_LOCATION.
        add(if (sdkInt >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE)
        add(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }

    /** Why an empty grid is empty. */
    fun emptyReason(count: Int, access: MediaAccess): EmptyReason = when {
        // Order matters: a nonzero count wins over any access state, so a LIMITED grant with 3
        // photos still gives NOT_EMPTY.
        count > 0 -> EmptyReason.NOT_EMPTY
        access == MediaAccess.NONE -> EmptyReason.NO_ACCESS
        access == MediaAccess.LIMITED -> EmptyReason.ONLY_SELECTED_PHOTOS
        else -> EmptyReason.NO_PHOTOS
    }

    /** Newest first. */
    fun query(context: Context): List<DevicePhoto> {
        val out = mutableListOf<DevicePhoto>()
        // A null cursor skips the loop and yields an empty list, and use closes the cursor even if
        // a column lookup throws.
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            "$COL_TAKEN DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val takenCol = cursor.getColumnIndexOrThrow(COL_TAKEN)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // A null display name becomes an empty string, and the uri is the images
                // collection URI with the row id appended.
                out += DevicePhoto(
                    id = id,
                    uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id,
                    ),
                    name = cursor.getString(nameCol).orEmpty(),
                    takenAt = cursor.getLong(takenCol),
                )
            }
        }
        return out
    }

    private const val COL_TAKEN = MediaStore.Images.Media.DATE_TAKEN

    private val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        COL_TAKEN,
    )
}
