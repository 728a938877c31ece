package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedRoute

/** Forwards the selected route, or null when the selection is cleared, to the fragment. */
internal class RouteSelectionHandler(private val fragment: com.dorvoro.app.ui.MapFragment) : (CachedRoute?) -> Unit {
    /**
     * Null is forwarded as is, so the fragment must handle a cleared selection.
     */
    override fun invoke(route: CachedRoute?) { fragment.onRouteSelectionChanged(route) }
}
