package com.dorvoro.app.util

/**
 * View mode for the shared main map: individual POI pins, or planned/completed routes
 * drawn as line geometry.
 */
enum class DrawMode {
    PINS, LINES;

    companion object {
        /** Minimum zoom at which the lines view draws line geometry. */
        const val LINES_ZOOM = 11.0
    }

    /** Lines only show at or above [LINES_ZOOM]; pins everywhere. */
    fun linesAt(zoom: Double): Boolean = this == LINES && zoom >= LINES_ZOOM
}
