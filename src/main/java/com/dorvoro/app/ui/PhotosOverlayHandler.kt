package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedPhoto

/** Forwards tapped photos to the fragment. */
internal class PhotosOverlayHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (List<CachedPhoto>) -> Unit {
    /**
     * Passes the whole list unchanged; this class does no filtering or ordering.
     */
    override fun invoke(photos: List<CachedPhoto>) { fragment.showPhotos(photos) }
}
