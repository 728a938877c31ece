/*
 * Owner plus shared activities; a missing activities field decodes to an empty list.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SharedActivitiesDto(
    val owner: PersonDto,
    val activities: List<SharedActivityDto> = emptyList(),
)
