package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendPhotoDto

/** Forwards a tapped friend photo to the fragment. */
internal class FriendPhotoHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (FriendPhotoDto) -> Unit {
    /**
     * Runs synchronously on the caller's thread; the fragment decides the display.
     */
    override fun invoke(photo: FriendPhotoDto) { fragment.showFriendPhoto(photo) }
}
