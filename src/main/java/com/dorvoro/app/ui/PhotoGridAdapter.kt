/*
 * Shows device photos in a grid, where tapping a cell toggles its selection through callbacks and
 * then redraws the scrim and mark from the current selection. Selection state lives outside the
 * adapter and is reached only through isSelected and onToggle. Each bind first checks a shared LRU
 * cache by photo id; on a miss it decodes a thumbnail on the IO dispatcher within the given scope.
 * That decode is cancelled when the holder is rebound or recycled.
 */
package com.dorvoro.app.ui

import android.graphics.Bitmap
import android.util.LruCache
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.R
import com.dorvoro.app.data.DevicePhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A grid of device photos, each cell showing whether its photo is selected.
 *
 * Thumbnails load from the photo's content URI off the main thread and are
 * memory-cached by photo id.
 */
class PhotoGridAdapter(
    private val scope: CoroutineScope,
    private val cellSize: Int,
    private val isSelected: (DevicePhoto) -> Boolean,
    private val onToggle: (DevicePhoto) -> Unit,
) : ListAdapter<DevicePhoto, PhotoGridAdapter.PhotoHolder>(DIFF) {

    /**
     * Holds at most CACHE_ENTRIES bitmaps, since no sizeOf is overridden and each entry counts as
     * one, dropping the least recently used first.
     */
    private val thumbnails = LruCache<Long, Bitmap>(CACHE_ENTRIES)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_photo_grid, parent, false)
        // Only the height is forced to cellSize; the width comes from the inflated layout and the
        // grid.
        view.layoutParams.height = cellSize
        return PhotoHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onViewRecycled(holder: PhotoHolder) {
        // Stops a pending decode for a cell that has left the screen.
        holder.cancel()
        super.onViewRecycled(holder)
    }

    inner class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        private val scrim: View = view.findViewById(R.id.selectionScrim)
        private val mark: View = view.findViewById(R.id.selectedMark)
        private var loading: Job? = null

        fun bind(photo: DevicePhoto) {
            // Drops any load still running for the photo this holder showed before, so its result
            // cannot land here.
            cancel()

            itemView.setOnClickListener {
                onToggle(photo)
                // Re-reads the selection after onToggle, so the cell shows whatever state the
                // callback left rather than a blind flip.
                showSelection(this@PhotoGridAdapter.isSelected(photo))
            }
            showSelection(isSelected(photo))

            val cached = thumbnails[photo.id]
            if (cached != null) {
                thumbnail.setImageBitmap(cached)
                return
            }

            // Blanks the previous photo's image while the new one decodes.
            thumbnail.setImageDrawable(null)
            loading = scope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    // Any failure in loadThumbnail becomes null, so nothing is cached and a later
                    // bind tries again.
                    runCatching {
                        itemView.context.contentResolver.loadThumbnail(
                            photo.uri, Size(cellSize, cellSize), null
                        )
                    }.getOrNull()
                }
                if (bitmap == null) return@launch
                // Cached even if the cell has since moved on, so the next bind of this photo skips
                // decoding.
                thumbnails.put(photo.id, bitmap)

                // The cell may have been recycled while the thumbnail decoded.
                if (currentList.getOrNull(bindingAdapterPosition)?.id == photo.id) {
                    thumbnail.setImageBitmap(bitmap)
                }
            }
        }

        private fun showSelection(selected: Boolean) {
            scrim.isVisible = selected
            mark.isVisible = selected
        }

        fun cancel() {
            loading?.cancel()
            loading = null
        }
    }

    companion object {
        private const val CACHE_ENTRIES = 256

        private val DIFF = object : DiffUtil.ItemCallback<DevicePhoto>() {
            // Rows are matched by id, and a change that == detects rebinds that cell.
            override fun areItemsTheSame(old: DevicePhoto, new: DevicePhoto) = old.id == new.id
            override fun areContentsTheSame(old: DevicePhoto, new: DevicePhoto) = old == new
        }
    }
}
