/*
 * Decodes a user record; a missing status or email field becomes null.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class MeDto(
    val id: Long,
    val username: String,
    val status: String? = null,
    val email: String? = null,
)
