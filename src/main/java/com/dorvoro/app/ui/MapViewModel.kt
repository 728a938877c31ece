package com.dorvoro.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.api.PoiDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.FriendRouteSearch
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.database.WalkStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Backs the map: your routes, places, photos and walks, the trip being
 * recorded, and the routes friends share.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the app's Application class to be DorvoroApplication. Any other class
     * throws ClassCastException while the view model is being built.
     */
    private val routeRepository =
        (application as DorvoroApplication).routeRepository

    private val trackPointDao =
        (application as DorvoroApplication).database.trackPointDao()

    /** The walk currently being recorded; 0 when nothing is on. */
    val trackingSessionId = MutableStateFlow(0L)

    /**
     * Switching sessions cancels the previous session's query, so points from an old walk never
     * leak into the new one. Id 0 gives an empty list without touching the database.
     * WhileSubscribed(5_000) keeps the query alive for 5 s after the last collector leaves, so a
     * quick rotation does not restart it.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val sessionTrack: StateFlow<List<TrackPoint>> = trackingSessionId
        .flatMapLatest { id ->
            if (id == 0L) flowOf(emptyList()) else trackPointDao.observeSession(id)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * This starts as an empty list until the repository emits, so "not loaded yet" looks the same
     * as "no routes".
     */
    val routes: StateFlow<List<CachedRoute>> = routeRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val pois: StateFlow<List<CachedPoi>> = routeRepository.observePois()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val photos: StateFlow<List<CachedPhoto>> = routeRepository.observePhotos()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val activities: StateFlow<List<CachedActivity>> = routeRepository.observeActivities()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Which routes a search kept; null ids means no search is applied. */
    val routeSearch = MutableStateFlow(MapMatches())

    /** As [routeSearch], for recorded walks. */
    val activitySearch = MutableStateFlow(MapMatches())

    /** Your routes, limited to what the search kept when there was a search. */
    val shownRoutes: StateFlow<List<CachedRoute>> = combine(routes, routeSearch) { all, search ->
        if (search.ids == null) all else all.filter { search.keeps(it.id) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Your recorded walks, likewise. */
    val shownActivities: StateFlow<List<CachedActivity>> =
        combine(activities, activitySearch) { all, search ->
            if (search.ids == null) all else all.filter { search.keeps(it.id) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Friends' routes and walks for the current view. */
    val friendRoutes = MutableStateFlow<List<FriendTrackDto>>(emptyList())

    /**
     * The map's current view: the visible box, the map centre and your own
     * position, when known.
     */
    data class MapFrame(
        val box: BrowseBox? = null,
        val centreLat: Double? = null,
        val centreLng: Double? = null,
        val myLat: Double? = null,
        val myLng: Double? = null,
    )
    /**
     * Every field starts as null until the map reports its view.
     */
    val mapFrame = MutableStateFlow(MapFrame())

    /** The search box in the browse dialog. */
    val browseQuery = MutableStateFlow("")

    /**
     * Whether the search also reaches friends' walks and routes by words. Off by
     * default.
     */
    val friendRoutesOn = MutableStateFlow(false)

    /** Friend-shared walks matching the query, fetched from the server. */
    private val friendSearchRoutes = FriendRouteSearch.results(browseQuery, friendRoutesOn) { q ->
        fetchFriendRoutes(q)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Returns null when signed out, when the client cannot be built, or when the call does not
     * come back Ok. It never throws for those cases.
     */
    private suspend fun fetchFriendRoutes(typed: String): List<FriendRouteDto>? {
        val app = getApplication<Application>()
        // Friend routes need a signed-in session.
        if (ServerConfig.session(app).value !is ServerConfig.Session.SignedIn) return null
        // If building the client throws, the exception becomes null here.
        val api = runCatching { ApiClient.social(app) }.getOrNull() ?: return null
        // Any SocialResult other than Ok, including errors, ends up as null.
        return (social { api.friendsRoutes(typed) } as? SocialResult.Ok)?.value
    }

    /** The browse dialog's filters. */
    val browseFilters = MutableStateFlow(BrowseFilters())

    /**
     * Your routes with their start points, decoded off the main thread since
     * parsing each track is the expensive part.
     */
    private val browseRoutes: StateFlow<List<BrowseRoute>> = shownRoutes
        .map { list ->
            list.map { route ->
                val pt = BrowseFilter.startPoint(route.trackJson)
                // A track whose start point cannot be read gets null coordinates.
                BrowseRoute(route = route, startLat = pt?.first, startLng = pt?.second)
            }
        }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Distinct, sorted names of the folders your routes are filed in. */
    val browseFolders: StateFlow<List<String>> = routes
        .map { all -> all.map { it.folder }.filter { !it.isBlank() }.distinct().sorted() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Built from all routes, not the search-limited list, so a search never removes walk-filter
     * choices. The folder list above works the same way.
     */
    val browseWalkFilters: StateFlow<List<WalkStatus>> = routes
        .map { BrowseFilter.walkFilters(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The initial value is a pair of empty lists, so browseResult can be computed before either
     * source emits.
     */
    private val browseSources: StateFlow<Pair<List<BrowseRoute>, List<FriendTrackDto>>> =
        combine(
            browseRoutes, friendRoutes, friendSearchRoutes,
        ) { routes, viewFriends, searched ->
            // One result-set, two sources: in view and by name. De-dup by id so a
            // friend that satisfies both is listed once, not as a twin.
            routes to (viewFriends + searched).distinctBy { it.id }
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList<BrowseRoute>() to emptyList())

    /**
     * Reduce the set + the current filters + the visible viewport into the dialog's
     * result. Off the main thread.
     */
    val browseResult: StateFlow<BrowseResult> = combine(
        browseSources, shownActivities, browseQuery, browseFilters, mapFrame,
    ) { sources, walks, query, filters, frame ->
        val (routes, friendTracks) = sources
        BrowseFilter.build(
            routes = routes,
            activities = walks,
            query = query,
            filters = filters,
            viewport = frame.box,
            centreLat = frame.centreLat,
            centreLng = frame.centreLng,
            friendRoutes = friendTracks,
            myLat = frame.myLat,
            myLng = frame.myLng,
        )
    }.flowOn(Dispatchers.Default)
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            BrowseResult(emptyList(), 0, 0, BrowseScope.IN_VIEW),
        )

    /** Refreshes the cached routes; failures are ignored. */
    fun refreshRoutes() {
        viewModelScope.launch {
            // Any exception from the refresh is swallowed, so callers get no signal that it
            // failed.
            runCatching { routeRepository.refresh(getApplication()) }
        }
    }

    fun addPoi(title: String, category: String, lat: Double, lng: Double, onDone: (Result<PoiDto>) -> Unit) {
        viewModelScope.launch {
            // Failures reach onDone as a failed Result instead of being thrown. The callback runs
            // on viewModelScope's main dispatcher.
            onDone(runCatching {
                routeRepository.addPoi(getApplication(), title, category, lat, lng)
            })
        }
    }

}
