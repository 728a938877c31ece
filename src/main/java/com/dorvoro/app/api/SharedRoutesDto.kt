package com.dorvoro.app.api

import kotlinx.serialization.Serializable

// ---------------- Shared route DTOs ----------------

/** `GET api/profiles/{username}/routes` — `{owner, routes}`. */
@Serializable
data class SharedRoutesDto(
    val owner: PersonDto,
    val routes: List<SharedRouteDto> = emptyList(),
)
