package com.dorvoro.app.data

import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.FriendTrackDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * The friend-routes search pipeline. The typed query is debounced so the server is not hit per
 * keystroke, and a fetch issued for an older query is **cancelled** the moment a newer one
 * settles, so only the latest result is ever shown. Queries shorter than [MIN_CHARS] load nothing.
 *
 * A result is a [FriendRouteDto], mapped into the [FriendTrackDto] map model with its start set
 * when both coordinates are known.
 */
object FriendRouteSearch {
    /** Two characters before we search at all. */
    const val MIN_CHARS = 2

    /** Debounce between the last keystroke and the search query firing. */
    const val DEBOUNCE_MS = 400L

    /**
     * The friend routes matching each settled query, as map tracks.
     *
     * `query` is the raw typed text; `enabled` turns the search off (a disabled search yields an
     * empty query and therefore no results). `fetch` runs the route search and may return null,
     * which is treated as no results. A newer query cancels a search still in flight, and
     * identical settled queries are not re-searched.
     */
    fun results(
        query: Flow<String>,
        enabled: Flow<Boolean>,
        debounceMs: Long = DEBOUNCE_MS,
        fetch: suspend (String) -> List<FriendRouteDto>?,
    ): Flow<List<FriendTrackDto>> =
        query
            .combine(enabled) { typed, on -> if (on) typed.trim() else "" }
            .distinctUntilChanged()
            .debounce { if (it.length < MIN_CHARS) 0L else debounceMs }
            .flatMapLatest { q ->
                if (q.length < MIN_CHARS) flowOf(emptyList())
                else flow { emit(fetch(q).orEmpty().map(::asTrack)) }
            }
            .distinctUntilChanged()

    /** A friend route as a map track; the start is set only when both coordinates are present. */
    fun asTrack(route: FriendRouteDto): FriendTrackDto = FriendTrackDto(
        id = route.id,
        kind = "route",
        title = route.title,
        type = route.type,
        distanceKm = route.distanceKm,
        date = route.createdAt,
        track = route.track,
        start =
            if (route.startLat != null && route.startLng != null) listOf(route.startLat, route.startLng)
            else null,
        detailUrl = route.detailUrl,
        owner = route.owner,
    )
}
