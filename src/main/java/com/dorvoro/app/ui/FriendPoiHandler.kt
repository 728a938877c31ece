package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendPoiDto

/** Forwards a tapped friend place to the fragment. */
internal class FriendPoiHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (FriendPoiDto) -> Unit {
    /**
     * Runs synchronously on the caller's thread; the fragment shows the place.
     */
    override fun invoke(poi: FriendPoiDto) { fragment.showFriendPoi(poi) }
}
