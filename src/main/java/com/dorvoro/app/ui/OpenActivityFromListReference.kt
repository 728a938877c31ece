package com.dorvoro.app.ui

/**
 * Function reference passed to the browse adapter, forwarding to [MapFragment.openActivityFromList].
 */
internal class OpenActivityFromListReference(private val fragment: MapFragment) :
    Function1<com.dorvoro.app.database.CachedActivity, Unit> {
    /**
     * Forwards on the calling thread, passing the same activity object.
     */
    override fun invoke(p1: com.dorvoro.app.database.CachedActivity) {
        fragment.openActivityFromList(p1)
    }
}
