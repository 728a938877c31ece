package com.dorvoro.app.ui

/** A route's end point, shown when it differs from the start. */
data class RouteEnd(val lat: Double, val lng: Double)
