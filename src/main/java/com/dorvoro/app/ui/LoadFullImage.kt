package com.dorvoro.app.ui

import androidx.core.view.isVisible
import com.dorvoro.app.data.PhotoImages

/**
 * Load the original and swap it in, unless the pager has scrolled on by
 * the time it lands — recycled holders mean a late result must not
 * paint over whatever page slid into this position.
 */
internal suspend fun PhotoViewer.loadFullImage(
    photo: PhotoViewer.Photo,
    holder: PhotoViewer.PageAdapter.PageHolder,
) {
    // The request runs before any position check, so the result can land after the holder is
    // rebound.
    val full = PhotoImages.loadFull(
        requireContext().applicationContext,
        photo.id,
        photo.filePath,
    )
    // Hidden even when the bitmap is null or stale, so the spinner never stays up.
    holder.progress.isVisible = false
    // A holder with no adapter position makes getOrNull return null, so nothing is painted.
    if (full != null && photos.getOrNull(holder.bindingAdapterPosition)?.id == photo.id) {
        holder.image.setImageBitmap(full)
    }
}
