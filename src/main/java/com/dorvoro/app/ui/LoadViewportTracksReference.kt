/*
 * Wraps the fragment's viewport loader as a three-argument function value, passing the map bounds,
 * an integer and a callback for a possibly null track list unchanged.
 */
package com.dorvoro.app.ui

import org.osmdroid.util.BoundingBox

/**
 * Function reference to [MapFragment.loadViewportTracks], used by the activities overlay.
 */
internal class LoadViewportTracksReference(private val fragment: MapFragment) :
    Function3<BoundingBox, Int, Function1<List<com.dorvoro.app.api.ViewportTrackDto>?, Unit>, Unit> {
    override fun invoke(
        p1: BoundingBox,
        p2: Int,
        p3: Function1<List<com.dorvoro.app.api.ViewportTrackDto>?, Unit>
    ) { fragment.loadViewportTracks(p1, p2, p3) }
}
