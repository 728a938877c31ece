package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** Body for `PUT /api/visibility/defaults`; null fields are not sent. */
@Serializable
data class VisibilityDefaultsMapDto(
    val activity: String? = null,
    val route: String? = null,
    val photo: String? = null,
    val poi: String? = null,
)
