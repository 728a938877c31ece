package com.dorvoro.app.ui

import com.dorvoro.app.database.CachedRoute

/** Presents several routes to choose among, passing the choice to the callback. */
internal class RouteChooser(private val fragment: com.dorvoro.app.ui.MapFragment) :
    (List<CachedRoute>, (CachedRoute) -> Unit) -> Unit {
    /**
     * This class never calls onChoose itself; it hands it to chooseRoute unchanged.
     */
    override fun invoke(routes: List<CachedRoute>, onChoose: (CachedRoute) -> Unit) {
        fragment.chooseRoute(routes, onChoose)
    }
}
