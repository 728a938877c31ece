package com.dorvoro.app.data

/** Where a photo sits on the map. */
data class PhotoPosition(val lat: Double, val lng: Double)
