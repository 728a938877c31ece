package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute

/** One element of the browse listing's flat list. */
sealed interface BrowseItem {
    /**
     * Begins a section in the flat list, carrying its count.
     */
    data class Header(val section: BrowseSection, val count: Int) : BrowseItem
    /**
     * Kilometres from the BrowseOrigin point; null when unknown.
     */
    data class RouteRow(val route: CachedRoute, val distanceFromOriginKm: Double?) : BrowseItem
    data class ActivityRow(val activity: CachedActivity, val distanceFromOriginKm: Double?) : BrowseItem
    /** Route shared by a friend. */
    data class FriendRouteRow(val route: FriendTrackDto, val distanceFromOriginKm: Double?) : BrowseItem
}
