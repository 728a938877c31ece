package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * Received and sent requests; both lists default to empty when absent.
 */
@Serializable
data class RequestsDto(
    val received: List<RequestDto> = emptyList(),
    val sent: List<RequestDto> = emptyList(),
)
