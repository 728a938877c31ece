package com.dorvoro.app.ui

/**
 * Function reference passed to the browse adapter, forwarding to [MapFragment.openRouteFromList].
 */
internal class OpenRouteFromListReference(private val fragment: MapFragment) :
    Function1<com.dorvoro.app.database.CachedRoute, Unit> {
    /**
     * Forwards on the calling thread, passing the same route object.
     */
    override fun invoke(p1: com.dorvoro.app.database.CachedRoute) {
        fragment.openRouteFromList(p1)
    }
}
