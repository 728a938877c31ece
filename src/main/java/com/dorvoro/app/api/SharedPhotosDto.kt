/*
 * Serializable payload pairing an owner with shared photos; an absent photos field decodes to an
 * empty list.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class SharedPhotosDto(
    val owner: PersonDto,
    val photos: List<SharedPhotoDto> = emptyList(),
)
