package com.dorvoro.app.ui

/**
 * Function reference passed to the browse adapter, forwarding to [MapFragment.openFriendTrack].
 */
internal class OpenFriendTrackReference(private val fragment: MapFragment) :
    Function1<com.dorvoro.app.api.FriendTrackDto, Unit> {
    /**
     * Forwards on the calling thread, passing the same track object.
     */
    override fun invoke(p1: com.dorvoro.app.api.FriendTrackDto) {
        fragment.openFriendTrack(p1)
    }
}
