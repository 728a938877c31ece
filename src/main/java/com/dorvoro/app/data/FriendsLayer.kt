package com.dorvoro.app.data

import com.dorvoro.app.api.FriendsLayerDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The friends content beside the own map. The view's window goes in through [onView] and
 * shown content plus signed-out state come out.
 *
 * Requests use the quantized envelope from [FriendsQuery.of], are debounced while the view still
 * moves, and are kept in a small client cache so a revisit of the same view inside [ttlMs] costs
 * no request. A signed-out failure stops further requests until [resume].
 */
class FriendsLayer(
    private val fetch: suspend (FriendsQuery) -> FriendsLayerDto,
    private val scope: CoroutineScope,
    private val debounceMs: Long = DEBOUNCE_MS,
    private val ttlMs: Long = TTL_MS,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val state = MutableStateFlow<FriendsLayerDto?>(null)
    /** Last loaded content, restricted to the switched-on layers. */
    val shown: StateFlow<FriendsLayerDto?> = state.asStateFlow()
    private val ended = MutableStateFlow(false)
    val signedOut: StateFlow<Boolean> = ended.asStateFlow()

    private var window: MapWindow? = null
    private var switches = LayerSwitches.FACTORY
    private var pending: Job? = null
    private var pendingQuery: FriendsQuery? = null
    private val cache = ArrayDeque<Entry>()

    /** The window moved. Cheap to call on every settle. */
    fun onView(window: MapWindow) {
        this.window = window
        schedule()
    }

    /** A layer switch. Shown content re-filters instantly, then a new request is scheduled. */
    fun setSwitches(switches: LayerSwitches) {
        this.switches = switches
        // Hide optimistically, not after debounceMs: a freshly switched-off layer leaves the screen
        // immediately, then the request shrinks to what remains.
        state.value = state.value?.let { restrict(it, switches.on) }
        schedule()
    }

    fun clear() {
        cancel()
        cache.clear()
        state.value = null
    }

    /** Re-arm after sign-in. */
    fun resume() {
        ended.value = false
        schedule()
    }

    private fun schedule() {
        val query = window?.let { FriendsQuery.of(it, switches) }
        if (query == null) {
            cancel()
            state.value = null
            return
        }
        // This comes after the null case, so with no window or no layer on, stale content still
        // clears while signed out.
        if (ended.value) return
        // Identical in-flight target: keep the already-delayed read rather than restarting the
        // debounce on every settle frame.
        if (pending?.isActive == true && pendingQuery == query) return
        cancel()
        pendingQuery = query
        pending = scope.launch {
            // Cancelling the job during this delay is what debounces: only a window that rests for
            // debounceMs gets loaded.
            delay(debounceMs)
            load(query)
        }
    }

    private suspend fun load(query: FriendsQuery) {
        cached(query)?.let {
            state.value = it
            return
        }
        when (val result = social { fetch(query) }) {
            is SocialResult.Ok -> {
                // The cache keeps the full response, and each read restricts it.
                remember(query, result.value)
                state.value = restrict(result.value, query.layers)
            }
            is SocialResult.Failed -> if (result.failure.kind == FailureKind.SIGNED_OUT) {
                ended.value = true
                // Emptied so content loaded before sign-out is not served from the cache after
                // resume.
                cache.clear()
                state.value = null
            }
        }
    }

    private fun cached(query: FriendsQuery): FriendsLayerDto? {
        val now = clock()
        // Drops entries at least ttlMs old, and also entries stamped after now, so a clock
        // stepping backwards cannot keep an entry alive.
        cache.removeAll { (now - it.at) !in 0L until ttlMs }
        // The newest match wins. An entry fetched with more layers on can serve a narrower
        // request, because restrict trims it down.
        val hit = cache.lastOrNull { it.query.sameView(query) && it.query.layers.containsAll(query.layers) }
        return hit?.let { restrict(it.result, query.layers) }
    }

    private fun remember(query: FriendsQuery, result: FriendsLayerDto) {
        cache.addLast(Entry(query, result, clock()))
        // Evicts the oldest first, so at most CACHE_ENTRIES responses are held.
        while (cache.size > CACHE_ENTRIES) cache.removeFirst()
    }

    private fun cancel() {
        pending?.cancel()
        pending = null
        pendingQuery = null
    }

    private class Entry(val query: FriendsQuery, val result: FriendsLayerDto, val at: Long)

    companion object {
        const val DEBOUNCE_MS = 250L
        const val TTL_MS = 60_000L
        const val CACHE_ENTRIES = 8

        fun restrict(result: FriendsLayerDto, layers: Set<FriendLayer>): FriendsLayerDto = result.copy(
            photos = result.photos.takeIf { FriendLayer.PHOTOS in layers },
            routes = result.routes.takeIf { FriendLayer.ROUTES in layers },
            pois = result.pois.takeIf { FriendLayer.POIS in layers },
            activities = result.activities.takeIf { FriendLayer.ACTIVITIES in layers },
        )
    }
}
