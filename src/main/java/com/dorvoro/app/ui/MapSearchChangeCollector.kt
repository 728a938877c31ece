/*
 * Unpacks each combined route and activity query pair and passes both to the fragment's
 * onMapSearchChanged.
 */
package com.dorvoro.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class MapSearchChangeCollector(private val fragment: MapFragment) : FlowCollector<Pair<RouteQuery, ActivityQuery>> {
    override suspend fun emit(pair: Pair<RouteQuery, ActivityQuery>) {
        val (routes, activities) = pair
        fragment.onMapSearchChanged(routes, activities)

    }
}
