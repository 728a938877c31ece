/*
 * Serializable kudos count and given flag, without people; absent fields decode to defaults.
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class KudosStateDto(
    val count: Int = 0,
    val given: Boolean = false,
)
