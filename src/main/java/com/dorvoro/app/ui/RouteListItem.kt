package com.dorvoro.app.ui

import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.database.CachedRoute

/** An item in the route list. */
sealed interface RouteListItem {
    /**
     * count and walked are carried together with the folder name.
     */
    data class Folder(val name: String, val count: Int, val walked: Int) : RouteListItem

    /**
     * [distanceFromPlaceKm] is the distance from the "Near a place" anchor (null by
     * default), carried alongside [distanceFromYouKm].
     */
    data class Row(
        val route: CachedRoute,
        val distanceFromYouKm: Double?,
        val distanceFromPlaceKm: Double? = null,
    ) : RouteListItem

    data class SharedHeader(val username: String, val name: String, val count: Int) : RouteListItem
    /**
     * Unlike Row, there is no place distance here, because matchesFriend rejects every friend
     * route while a place anchor is set.
     */
    data class FriendRow(
        val route: FriendRouteDto,
        val distanceFromYouKm: Double?,
    ) : RouteListItem
}
