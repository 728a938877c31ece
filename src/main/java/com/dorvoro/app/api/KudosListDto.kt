/*
 * Serializable kudos count, given flag and people list; absent fields decode to zero, false,
 * empty.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class KudosListDto(
    val count: Int = 0,
    val given: Boolean = false,
    val people: List<PersonDto> = emptyList(),
)
