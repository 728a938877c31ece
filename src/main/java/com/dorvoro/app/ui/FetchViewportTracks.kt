package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ViewportTrackDto
import org.osmdroid.util.BoundingBox

class FetchViewportTracks(private val fragment: MapFragment, private val box: BoundingBox, private val zoom: Int) {

    // Fetches the tracks visible in the given map viewport at the given zoom level.
    suspend fun invoke(): List<ViewportTrackDto> {
        // requireContext throws if the fragment is not attached, so only call this while it is
        // attached.
        // Bounds are passed south, north, west, east, then the zoom.
        return ApiClient.get(fragment.requireContext()).viewportTracks(box.latSouth, box.latNorth, box.lonWest, box.lonEast, zoom)
    }
}
