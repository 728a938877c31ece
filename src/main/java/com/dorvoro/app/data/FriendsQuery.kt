package com.dorvoro.app.data

import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/** One request's inputs, keyed by the same quantized envelope so nearby pans collapse. */
data class FriendsQuery(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
    val zoom: Int,
    val layers: Set<FriendLayer>,
) {
    /** The wire `bbox` query value: `minLng,minLat,maxLng,maxLat`. */
    val bbox: String
        get() = listOf(west, south, east, north).joinToString(",") {
            "%.6f".format(Locale.ROOT, it)
        }

    /**
     * The order follows enum declaration, not set iteration, so equal layer sets give the same
     * string.
     */
    val types: String
        get() = FriendLayer.entries.filter { it in layers }.joinToString(",") { it.wire }

    /**
     * Layers are left out so the cache can match a view fetched with other layers.
     */
    fun sameView(other: FriendsQuery): Boolean = south == other.south && north == other.north &&
        west == other.west && east == other.east && zoom == other.zoom

    companion object {
        private const val MAX_LAT = 85.05112878
        const val MAX_ZOOM = 22

        /**
         * Build the request envelope for the visible window, with each edge snapped outward to a
         * global grid whose cell is half a tile's width at the clamped zoom, so nearby pans map to
         * the same query. Returns null when no layer is on or the envelope is empty.
         */
        fun of(window: MapWindow, switches: LayerSwitches): FriendsQuery? {
            val layers = switches.on
            if (layers.isEmpty()) return null
            val zoom = window.zoom.coerceIn(0, MAX_ZOOM)
            // Zoom 10 gives 360 / 1024 / 2 = 0.17578125 degrees, and zoom 0 gives 180.
            val cell = 360.0 / 2.0.pow(zoom) / 2
            // Snap outward to the grid, then clamp to the Web Mercator latitude and longitude ranges.
            val south = (floor(window.south / cell) * cell).coerceIn(-MAX_LAT, MAX_LAT)
            val north = (ceil(window.north / cell) * cell).coerceIn(-MAX_LAT, MAX_LAT)
            val west = (floor(window.west / cell) * cell).coerceIn(-180.0, 180.0)
            val east = (ceil(window.east / cell) * cell).coerceIn(-180.0, 180.0)
            // Clamping can collapse an out-of-range window to equal edges, and a window with west
            // past east gives no query.
            if (west < east && south < north) {
                return FriendsQuery(south, north, west, east, zoom, layers)
            }
            return null
        }
    }
}
