package com.dorvoro.app.util

/**
 * Which actions a friend's route or activity offers on its page.
 *
 * [myCopyId] is this viewer's own copy of the item, if any; [startLat]/[startLng] are a route's
 * start point.
 */
data class FriendItemActions(
    val isRoute: Boolean,
    val hasTrack: Boolean,
    val myCopyId: Long?,
    val startLat: Double? = null,
    val startLng: Double? = null,
) {
    /** A copy exists: the copy button opens it. */
    val canOpenCopy: Boolean get() = myCopyId != null

    /** No copy yet, and there is a line to copy. */
    val canCopy: Boolean get() = myCopyId == null && hasTrack

    /** GPX and FIT exist for friends' routes only, and need a line. */
    val canGpx: Boolean get() = isRoute && hasTrack
    val canFit: Boolean get() = isRoute && hasTrack

    /** Following navigates along the route's line. */
    val canFollow: Boolean get() = isRoute && hasTrack

    /** A maps app is sent to the route's start. */
    val canNavigate: Boolean get() = isRoute && startLat != null && startLng != null

    /** The same item once the viewer holds the copy [id]. */
    fun withCopy(id: Long): FriendItemActions = copy(myCopyId = id)
}
