/*
 * Serializable request body carrying one visibility value as a string.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class VisibilityBody(
    val visibility: String,
)
