package com.dorvoro.app.ui

import android.content.Context

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.FriendsLayerDto
import com.dorvoro.app.data.FriendsQuery

/** Fetches the friends layer for the query's bounding box, zoom and types. */
internal class FriendsLayerFetcher(private val ctx: Context?) {
    /**
     * Needs a non-null ctx. Passes bbox, zoom and types from the query unchanged.
     */
    suspend operator fun invoke(query: FriendsQuery): FriendsLayerDto =
        ApiClient.social(ctx!!).friendsLayer(query.bbox, query.zoom, query.types)
}
