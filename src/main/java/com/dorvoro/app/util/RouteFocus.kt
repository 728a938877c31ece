package com.dorvoro.app.util

/**
 * Follow / select focus state machine for route map screens.
 *
 * [followedId] is read from a shared store so follow survives fragment
 * recreation.
 *
 * Tap semantics
 * - Tap a pin → [select].
 * - Tap in open water (no hit) → [onEmptyMapTap] clears selection
 *   (follow is never dropped by a tap).
 *
 * Selection is also cleared when the selected id no longer survives a render
 * pass ([onRoutesRefreshed]); [clearSelection] is an explicit clear without
 * re-running a refresh.
 */
class RouteFocus(private val store: FollowStore) {

    /** Route currently followed (null = none). Read live from the shared store. */
    val followedId: Long?
        get() = store.read().takeIf { it != 0L }

    /**
     * Follow is kept in the store and outlives this object. Selection lives only in memory.
     */
    fun follow(routeId: Long) = store.write(routeId)

    /**
     * The store holds 0, which followedId turns into null.
     */
    fun stopFollowing() = store.write(0L)

    /** Currently selected route id (null = nothing selected). */
    var selectedId: Long? = null
        /**
         * Changes only through select, clearSelection, onRoutesRefreshed and onEmptyMapTap.
         */
        private set

    fun select(routeId: Long) {
        selectedId = routeId
    }

    fun clearSelection() {
        selectedId = null
    }

    /**
     * Drop selection if the route is no longer shown.
     * [shownIds] is the set of ids present in the current render pass.
     */
    fun onRoutesRefreshed(shownIds: Collection<Long>) {
        // A null selection is never in shownIds, so an empty selection stays null.
        if (selectedId !in shownIds) selectedId = null
    }

    /**
     * Map tap hit nothing → clear selection, do NOT touch follow.
     * [followedId] is preserved; "stop following" is its own action.
     */
    fun onEmptyMapTap() {
        clearSelection()
    }

    /**
     * The followed route within [routes], or null when not following or the
     * followed route is not among [routes].
     */
    fun <T> followedFrom(routes: List<T>, idOf: (T) -> Long): T? {
        val id = followedId ?: return null
        // If ids repeat, the first matching route is returned.
        return routes.firstOrNull { idOf(it) == id }
    }
}
