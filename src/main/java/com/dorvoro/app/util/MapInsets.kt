package com.dorvoro.app.util

/** Content margins, in pixels, that the map should keep clear. */
data class MapInsets(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)
