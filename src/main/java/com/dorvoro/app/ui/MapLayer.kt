package com.dorvoro.app.ui

/** The layers the map can show. */
enum class MapLayer { ROUTES, ACTIVITIES }
