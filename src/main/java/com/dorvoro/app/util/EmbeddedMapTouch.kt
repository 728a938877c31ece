package com.dorvoro.app.util

import android.view.MotionEvent
import org.osmdroid.views.MapView

/**
 * **A map nested in a scrolling parent must keep the finger.**
 *
 * While a finger is down on the map, the parent is asked not to intercept the touch, so a
 * drag inside the map pans it instead of scrolling the page. The request is released again
 * on up or cancel.
 */
fun MapView.claimTouchesFromParent() {
    // This replaces any touch listener already set on the map.
    setOnTouchListener { _, event ->
        when (event.actionMasked) {
            // The parent is null while detached, and then nothing is requested.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        false // observe only; the map still handles the event
    }
}
