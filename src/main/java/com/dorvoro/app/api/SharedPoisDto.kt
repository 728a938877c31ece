package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** `GET api/profiles/{username}/pois` — `{owner, pois}`. */
@Serializable
data class SharedPoisDto(
    val owner: PersonDto,
    val pois: List<SharedPoiDto> = emptyList(),
)
