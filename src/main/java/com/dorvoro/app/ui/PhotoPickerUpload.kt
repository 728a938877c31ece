package com.dorvoro.app.ui

import android.net.Uri
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.data.PhotoUploads

// Uploads the picked photos through PhotoUploads, attached to this spot.
class PhotoPickerUpload(
    private val app: DorvoroApplication,
    private val uris: List<Uri>,
    private val poiId: Long?,
) {
    /**
     * A null poiId is passed through as is; PhotoUploads decides its meaning.
     */
    suspend operator fun invoke() {
        PhotoUploads.run(app, uris, poiId = poiId)
    }
}
