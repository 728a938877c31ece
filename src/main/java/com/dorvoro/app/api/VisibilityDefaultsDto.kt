/*
 * Serializable visibility defaults, mapping snake_case JSON keys onto Kotlin properties.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode.
 */
@Serializable
data class VisibilityDefaultsDto(
    val defaults: VisibilityDefaultsMapDto = VisibilityDefaultsMapDto(),
    @SerialName("privacy_zones") val privacyZones: Int = 0,
    @SerialName("trim_m") val trimM: Int = 0,
    @SerialName("strava_lock") val stravaLock: String? = null,
)
