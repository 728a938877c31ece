package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendTrackDto

/** Presents several friend tracks to choose among. */
internal class FriendTrackChooser(private val fragment: com.dorvoro.app.ui.MapFragment) : (List<FriendTrackDto>) -> Unit {
    /**
     * Passes the whole list unchanged; this class does no filtering or ordering.
     */
    override fun invoke(tracks: List<FriendTrackDto>) { fragment.chooseFriendTrack(tracks) }
}
