package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.RelatedDto
import com.dorvoro.app.data.SharedContent

// Loads the items related to a friend's spot through the social API.
class FriendRelatedDtoLoader(
    private val activity: PoiPageActivity,
    private val username: String,
    private val poiId: Long,
) {
    /**
     * Uses the social client and the friend's username, unlike the own-spot loader's plain client.
     */
    suspend operator fun invoke(): RelatedDto =
        SharedContent(ApiClient.social(activity)).related(username, "pois", poiId)
}
