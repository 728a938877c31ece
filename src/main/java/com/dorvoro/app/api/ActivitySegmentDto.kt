/*
 * Carries one segment's distance and duration as serializable JSON data.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * Both fields default to 0.0, so JSON missing either key still decodes.
 */
@Serializable
data class ActivitySegmentDto(
    val distance: Double = 0.0,
    val duration: Double = 0.0,
)
