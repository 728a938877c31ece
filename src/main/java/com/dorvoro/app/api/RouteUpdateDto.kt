package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** Changes an own route's type. */
@Serializable
data class RouteUpdateDto(
    val type: String,
)
