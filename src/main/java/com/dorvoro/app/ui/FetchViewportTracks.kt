package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ViewportTrackDto
import com.dorvoro.app.api.DorvoroApi
import org.osmdroid.util.BoundingBox

class FetchViewportTracks(private val fragment: MapFragment, private val box: BoundingBox, private val zoom: Int) {

    // Fetches the tracks visible in the given map viewport at the given zoom level.
    suspend fun invoke(): List<ViewportTrackDto> {
        // requireContext throws if the fragment is not attached, so only call this while it is
        // attached.
        val context: Context = fragment.requireContext()
        val api: DorvoroApi = ApiClient.get(context)
        // Bounds are passed south, north, west, east, then the zoom.
        return api.viewportTracks(box.latSouth, box.latNorth, box.lonWest, box.lonEast, zoom)
    }
}
