package com.dorvoro.app.ui

import android.graphics.Bitmap
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.dorvoro.app.R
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
        view.foreground = null
        val px = maxOf(view.layoutParams?.width ?: 0, view.width, (48 * view.resources.displayMetrics.density).toInt())
        val path = Avatars.path(avatarUrl, px)
        // A reused view shows only the picture it was last bound to.
        view.setTag(R.id.avatar_path, path)
        if (path == null) return null
        PhotoImages.cachedAvatar(path)?.let { show(view, it); return null }
        return scope.launch {
            val bitmap = PhotoImages.loadAvatar(view.context.applicationContext, path) ?: return@launch
            if (view.getTag(R.id.avatar_path) == path) show(view, bitmap)
        }
    }

    private fun show(view: TextView, bitmap: Bitmap) {
        view.foreground = RoundedBitmapDrawableFactory.create(view.resources, bitmap).apply { isCircular = true }
    }
}
