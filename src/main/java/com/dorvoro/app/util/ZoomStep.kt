package com.dorvoro.app.util

import kotlin.math.roundToInt

/**
 * Turns a freely-gliding zoom readout into a discrete signal that fires exactly when the zoom
 * *steps* — when it rounds to a different whole number.
 *
 * The first reading always fires.
 */
class ZoomStep {

    private var last: Int? = null

    fun changed(zoom: Double): Boolean {
        val whole = whole(zoom)
        val previous = last
        // Going from 2.4 to 2.6 fires; going from 2.4 to 2.49 does not. Negative zooms count as 0.
        if (previous == null || whole != previous) {
            last = whole
            return true
        }
        return false
    }

    companion object {
        /** Whole number of a zoom, never below zero, for telling one step from the next. */
        fun whole(zoom: Double): Int = zoom.roundToInt().coerceAtLeast(0)
    }
}
