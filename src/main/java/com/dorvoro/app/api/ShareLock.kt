/*
 * Holds two compile-time string constants naming Strava and a Strava-locked code.
 */
package com.dorvoro.app.api

object ShareLock {
    const val STRAVA = "strava"
    const val STRAVA_LOCKED_CODE = "strava_locked"
}
