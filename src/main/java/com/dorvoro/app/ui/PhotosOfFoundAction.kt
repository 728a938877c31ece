/*
 * Loads the shared photos for a feed card, choosing how to look them up by the entry's kind.
 */
package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.data.SharedContent

internal class PhotosOfFoundAction(
    private val context: Context,
    private val entry: FeedEntryDto,
) {

    suspend operator fun invoke(): List<SharedPhotoDto> {
        val content = SharedContent(ApiClient.social(context))
        // Activity entries pass their id positionally and poi entries pass it as poiId; any other
        // kind returns an empty list without calling cardPhotos.
        return when (entry.kind) {
            "activity" -> content.cardPhotos(entry.owner.username, entry.id)
            "poi" -> content.cardPhotos(entry.owner.username, poiId = entry.id)
            else -> emptyList()
        }
    }
}
