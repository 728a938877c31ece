package com.dorvoro.app.ui

import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.util.Avatars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A person's round badge: their initial, covered by their picture once it is loaded. */
object AvatarBadge {
    /**
     * Shows [letter] in [view] and, when [avatarUrl] is set, the picture over it.
     * @return the load, when one had to start, so a reused view can cancel it.
     */
    fun bind(view: TextView, letter: String, avatarUrl: String?, scope: CoroutineScope): Job? {
        view.text = letter
        view.background = null
        val px = maxOf(view.layoutParams?.width ?: 0, view.width, (48 * view.resources.displayMetrics.density).toInt())
        val path = Avatars.path(avatarUrl, px) ?: return null
        PhotoImages.cachedAvatar(path)?.let { show(view, it); return null }
        return scope.launch {
            PhotoImages.loadAvatar(view.context.applicationContext, path)?.let { show(view, it) }
        }
    }

    private fun show(view: TextView, bitmap: android.graphics.Bitmap) {
        view.background = RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true }
        view.text = ""
    }
}
