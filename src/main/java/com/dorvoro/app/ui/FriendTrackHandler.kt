package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendTrackDto

/** Forwards a tapped friend track to the fragment. */
internal class FriendTrackHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (FriendTrackDto) -> Unit {
    /**
     * Runs synchronously on the caller's thread; the fragment opens the track.
     */
    override fun invoke(track: FriendTrackDto) { fragment.openFriendTrack(track) }
}
