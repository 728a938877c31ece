package com.dorvoro.app.data

/**
 * The map's visible window: its bounds plus its zoom.
 */
data class MapWindow(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
    val zoom: Int,
)
