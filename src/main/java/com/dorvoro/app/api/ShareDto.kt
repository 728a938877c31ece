/*
 * Serializable share record holding a numeric id and its URL string.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class ShareDto(
    val id: Long,
    val url: String,
)
