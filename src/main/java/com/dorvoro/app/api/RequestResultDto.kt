package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/**
 * Response carrying the resulting `status` of a request.
 */
@Serializable
data class RequestResultDto(val status: String)
