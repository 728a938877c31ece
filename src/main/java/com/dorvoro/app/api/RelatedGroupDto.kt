/*
 * Serializable page of related items whose fields all default when absent.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class RelatedGroupDto(
    val count: Int = 0,
    val offset: Int = 0,
    val items: List<RelatedItemDto> = emptyList(),
)
