package com.dorvoro.app.util

import com.dorvoro.app.R

/**
 * Activity type -> a colour resource. Returns palette resources rather than raw colours, so
 * day/night variants are the palette's business.
 */
internal object TypeColors {
    /**
     * The match ignores case. Null and unknown types get type_other.
     */
    fun of(type: String?): Int = when (type?.lowercase()) {
        "hike", "walk" -> R.color.type_walk
        "run" -> R.color.type_run
        "cycle" -> R.color.type_cycle
        else -> R.color.type_other
    }

    /**
     * Dash pattern for the route line by map zoom: longer dashes when zoomed in, in three steps,
     * with the gap three quarters of the dash.
     */
    fun routeDash(zoomLevel: Double): FloatArray {
        // For example, zoom 12 gives a 14 dash with a 10.5 gap, and anything below 11 gets a 10
        // dash.
        val dash = if (zoomLevel >= 14.0) 18f else if (zoomLevel >= 11.0) 14f else 10f
        val gap = dash * 0.75f
        return floatArrayOf(dash, gap)
    }
}
