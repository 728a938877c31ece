package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RelatedDto

// Fetches the items related to the user's own spot from the API.
class OwnRelatedOnlineLoader(
    private val activity: PoiPageActivity,
    private val poiId: Long,
) {
    /**
     * Own spot, so the plain client is used with no username.
     */
    suspend operator fun invoke(): RelatedDto = ApiClient.get(activity).related("pois", poiId)
}
