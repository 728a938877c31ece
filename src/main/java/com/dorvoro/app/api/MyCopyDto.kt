/*
 * Serializable record holding only a Long id, encoded through kotlinx.serialization.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class MyCopyDto(
    val id: Long,
)
