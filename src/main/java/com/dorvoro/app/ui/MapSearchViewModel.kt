/*
 * Keeps the map's route and activity searches. Each query flow is combined with repository data on
 * Dispatchers.Default into a MapMatches that the map observes. showRoutes and showActivities
 * replace a query and then ask for a fit to that layer. reset restores both default queries
 * without touching fitRequest.
 */
package com.dorvoro.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.util.NaturalOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MapSearchViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = (application as DorvoroApplication).routeRepository

    val routeQuery = MutableStateFlow(RouteQuery())
    val activityQuery = MutableStateFlow(ActivityQuery())

    /** Layer to fit after a search is applied; null when no fit is pending. */
    val fitRequest = MutableStateFlow<MapLayer?>(null)

    /**
     * Started eagerly when the view model is built, so folders and routeMatches both read one
     * shared repository subscription.
     */
    private val routes = repository.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val folders = routes.map { list ->
        list.map { it.folder }.filter { it.isNotBlank() }.distinct().sortedWith(NaturalOrder)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Stays active for five seconds after the last subscriber leaves, so a short gap keeps the
     * last result. Before the first result arrives, MapMatches() with null ids keeps every route.
     */
    val routeMatches = combine(routes, routeQuery) { r, q -> MapMatches.ofRoutes(r, q) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MapMatches())

    val activityMatches = combine(repository.observeActivityList(), activityQuery) { a, q -> MapMatches.ofActivities(a, q) }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MapMatches())

    fun showRoutes(query: RouteQuery) {
        routeQuery.value = query
        fitRequest.value = MapLayer.ROUTES
    }

    fun showActivities(query: ActivityQuery) {
        activityQuery.value = query
        fitRequest.value = MapLayer.ACTIVITIES
    }

    fun reset() {
        routeQuery.value = RouteQuery()
        activityQuery.value = ActivityQuery()
    }
}
