package com.dorvoro.app.ui

import com.dorvoro.app.data.PhotoUploads

/** Passes every photo-upload state to [MapFragment.showUploadStatus]. */
private suspend fun MapFragment.watchPhotoUploadStatus(): Nothing =
    PhotoUploads.state.collect { showUploadStatus(it) }
