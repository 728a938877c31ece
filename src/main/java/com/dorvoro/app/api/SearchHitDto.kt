package com.dorvoro.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A person found by the friend search; [relation] is one of [Relation]. */
@Serializable
data class SearchHitDto(
    val username: String,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val relation: String = Relation.NONE,
)
