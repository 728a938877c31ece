/*
 * Wraps the fragment as a plain two-argument function value, passing the activity list and the
 * callback for the picked activity straight through.
 */
package com.dorvoro.app.ui

/**
 * Function reference to [MapFragment.chooseActivity], used by the activities overlay.
 */
internal class ChooseActivityReference(private val fragment: MapFragment) :
    Function2<List<com.dorvoro.app.database.CachedActivity>, Function1<com.dorvoro.app.database.CachedActivity, Unit>, Unit> {
    /**
     * invoke returns Unit, so any choice reaches the caller only through p2.
     */
    override fun invoke(
        p1: List<com.dorvoro.app.database.CachedActivity>,
        p2: Function1<com.dorvoro.app.database.CachedActivity, Unit>
    ) { fragment.chooseActivity(p1, p2) }
}
