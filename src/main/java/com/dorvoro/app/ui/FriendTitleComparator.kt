package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendTrackDto

/** Case-insensitive title comparator for [FriendTrackDto] rows in
 *  [MapFragment.chooseFriendTrack]. */
internal class FriendTitleComparator : Comparator<FriendTrackDto> {
    /**
     * Lowercasing makes "alps" and "Alps" compare equal and sort together.
     */
    override fun compare(a: FriendTrackDto, b: FriendTrackDto): Int = compareValues(
        a.title.lowercase(),
        b.title.lowercase(),
    )
}
