package com.dorvoro.app.ui

import android.net.Uri
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.data.PhotoUploads

/** Uploads the given photos, attaching them to the activity if there is one. */
internal suspend fun runPhotoUpload(
    dorvoro: DorvoroApplication,
    photos: List<Uri>,
    activityId: Long?,
) = PhotoUploads.run(dorvoro, photos, activityId)
