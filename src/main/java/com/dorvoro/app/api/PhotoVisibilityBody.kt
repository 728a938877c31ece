/*
 * Serializable pair of optional fields defaulting to null when absent; followsParent maps to JSON
 * key follows_parent.
 */
package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PhotoVisibilityBody(
    val visibility: String? = null,
    @SerialName("follows_parent") val followsParent: Boolean? = null,
)
