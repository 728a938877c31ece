package com.dorvoro.app.ui

/**
 * A rectangular window over the map, reduced to what a containment test needs, so the filter is a
 * pure function.
 */
data class BrowseBox(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double,
) {
    /**
     * Whether a point falls inside the window. Inclusive at every edge.
     *
     * A window crossing the antimeridian has `west > east`. Then the span runs east *through* 180°,
     * so the test is east of the west edge **or** west of the east edge.
     */
    fun contains(lat: Double, lng: Double): Boolean {
        // If south is greater than north, no point matches.
        if (lat !in south..north) return false
        // For example, with west 170 and east -170, longitudes 175 and -175 are inside and 0 is
        // outside.
        return if (west <= east) lng in west..east else lng >= west || lng <= east
    }
}
