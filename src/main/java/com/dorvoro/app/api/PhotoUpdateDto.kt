/*
 * Serializable single-field data class holding a caption that may be null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PhotoUpdateDto(
    val caption: String?,
)
