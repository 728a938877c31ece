/*
 * Wraps the fragment's track loader as a two-argument function value: one cached activity in, plus
 * a callback that receives a list of points or null.
 */
package com.dorvoro.app.ui

import org.osmdroid.util.GeoPoint

/**
 * Function reference to [MapFragment.loadActivityTrack], used by the activities overlay.
 */
internal class LoadActivityTrackReference(private val fragment: MapFragment) :
    Function2<com.dorvoro.app.database.CachedActivity, Function1<List<GeoPoint>?, Unit>, Unit> {
    override fun invoke(
        p1: com.dorvoro.app.database.CachedActivity,
        p2: Function1<List<GeoPoint>?, Unit>
    ) { fragment.loadActivityTrack(p1, p2) }
}
