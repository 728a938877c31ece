/*
 * Forwards each emitted photo list to the fragment's photos controller, then refreshes the in-view
 * photos.
 */
package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedPhoto
import kotlinx.coroutines.flow.FlowCollector

internal class PhotosCollector(private val fragment: MapFragment) : FlowCollector<List<CachedPhoto>> {
    override suspend fun emit(photos: List<CachedPhoto>) {
        // Skipped while the controller is null; the refresh below still runs.
        fragment.photosController?.setPhotos(photos)
        fragment.refreshInViewPhotos()

    }
}
