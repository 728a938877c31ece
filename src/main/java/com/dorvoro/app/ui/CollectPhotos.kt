package com.dorvoro.app.ui

/** Collects the photo flow; it never completes on its own. */
internal suspend fun MapFragment.collectPhotos() {
    // Each emission reaches PhotosCollector, which also refreshes the in-view photos.
    viewModel.photos.collect(PhotosCollector(this))
}
