package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.data.SharedContent

// Loads the shared photos hung on a friend's spot through the social API.
class PoiPhotosLoader(
    private val activity: PoiPageActivity,
    private val username: String,
    private val poiId: Long,
) {
    /**
     * The named poiId argument limits the photos to this spot of the friend given by username.
     */
    suspend operator fun invoke(): List<SharedPhotoDto> =
        SharedContent(ApiClient.social(activity)).photos(username, poiId = poiId)
}
