/*
 * Serializable body carrying an optional list of Long ids, null by default.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadBody(
    val ids: List<Long>? = null,
)
