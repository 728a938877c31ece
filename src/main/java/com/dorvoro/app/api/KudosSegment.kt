/*
 * Holds three compile-time string constants usable wherever a kudos segment name is expected.
 */
package com.dorvoro.app.api

object KudosSegment {
    const val ROUTES      = "routes"
    const val ACTIVITIES  = "activities"
    const val PHOTOS      = "photos"
}
