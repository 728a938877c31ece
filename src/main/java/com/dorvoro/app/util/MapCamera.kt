package com.dorvoro.app.util

/** A map viewport: centre and zoom. */
data class MapCamera(val latitude: Double, val longitude: Double, val zoom: Double)
