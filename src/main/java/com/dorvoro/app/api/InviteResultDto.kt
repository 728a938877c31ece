/*
 * Deserializes an invite outcome from JSON: a status string and a person record.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class InviteResultDto(
    val status: String,
    val user: PersonDto,
)
