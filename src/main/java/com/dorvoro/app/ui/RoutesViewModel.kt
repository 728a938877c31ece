package com.dorvoro.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.util.NaturalOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The route library: the cached routes, the filters, and the catalogue built from them.
 */
class RoutesViewModel(application: Application) : AndroidViewModel(application) {

    /** The draft and applied filters — the screen writes here, the catalogue reads. */
    val query = MutableStateFlow(RouteQuery())

    /** The phone's position, for the proximity filter. */
    val position = MutableStateFlow<Pair<Double, Double>?>(null)

    /** Every route cached on the phone. */
    val routes: StateFlow<List<CachedRoute>> =
        application.repository().observeAll().stateIn(
            viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList(),
        )

    /** The lightweight copies the catalog actually filters, computed off the main thread. */
    private val withStarts: StateFlow<List<BrowseRoute>> =
        routes.map { all ->
            all.map { route ->
                val start = BrowseFilter.startPoint(route.trackJson)
                // When no start point is found, both coordinates are null.
                BrowseRoute(route, start?.first, start?.second)
            }
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Every distinct non-blank folder label on a saved route, in natural order. */
    val folders: StateFlow<List<String>> = routes
        .map { all -> all.map { it.folder }.filter { it.isNotBlank() }.distinct().sortedWith(NaturalOrder) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Routes shared by other members, plotted alongside our own. */
    private val friendRoutes = MutableStateFlow<List<FriendRouteDto>>(emptyList())

    /**
     * The catalog — rebuilt whenever the routes, the filters, the position, or what friends have
     * shared change.
     */
    val result: StateFlow<RouteCatalogResult?> =
        combine(withStarts, query, position, friendRoutes) { all, q, pos, shared ->
            RouteCatalog.build(all, q, pos?.first, pos?.second, shared)
        }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Build a catalog for a draft that is not applied yet.
     *
     * Runs on the caller's thread; [result] shows the same work moved off it with `flowOn`.
     */
    fun preview(draft: RouteQuery): RouteCatalogResult {
        // withStarts starts eagerly, so this holds the latest lightweight list even when nothing
        // collects result, though it is empty until the first mapping finishes.
        val all = withStarts.value
        val pos = position.value
        return RouteCatalog.build(all, draft, pos?.first, pos?.second, friendRoutes.value)
    }

    /** Resolve a typed place for the proximity filter. */
    suspend fun searchPlace(typed: String): PlaceOutcome =
        getApplication<Application>().repository().routesNear(getApplication(), typed)

    /** Pull the whole library down from the server, and reload what friends have shared. */
    fun refresh() {
        viewModelScope.launch {
            // Any failure is swallowed here; the routes list keeps whatever the cache already
            // holds.
            runCatching { getApplication<Application>().repository().refresh(getApplication()) }
        }
        // A separate launch, so loading friends' routes neither waits for the library pull nor is
        // cancelled when it throws.
        viewModelScope.launch { refreshFriendRoutes() }
    }

    /** Load what other members have shared, when the switch allows it. */
    private suspend fun refreshFriendRoutes() {
        val app = getApplication<Application>()
        val signedIn = ServerConfig.session(app).value is ServerConfig.Session.SignedIn
        // Signed out: clear the list so shares loaded under a session stop showing on the map.
        if (!signedIn) {
            friendRoutes.value = emptyList()
            return
        }
        // If the client cannot be built, return without touching friendRoutes, so the last shared
        // list stays.
        val api = runCatching { ApiClient.social(app) }.getOrNull() ?: return

        val layers = FriendLayerSwitches(FriendLayerSwitches.PrefsStore(app), api).current()
        // With the routes layer switched off, clear rather than keep stale shares.
        if (!layers.routes) {
            friendRoutes.value = emptyList()
            return
        }
        val result = social { api.friendsRoutes() }
        // Any non-Ok result keeps the previously loaded list rather than clearing it.
        if (result is SocialResult.Ok) friendRoutes.value = result.value
    }
}
