package com.dorvoro.app.ui

/**
 * How the route list is ordered.
 */
enum class RouteSort { FOLDER, NAME, SHORTEST, LONGEST, CLIMB, RECENTLY_WALKED, NEAREST }
