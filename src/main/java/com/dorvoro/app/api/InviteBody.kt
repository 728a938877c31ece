package com.dorvoro.app.api

import kotlinx.serialization.Serializable

/** Redeems an invite while signed in. */
@Serializable
data class InviteBody(
    val token: String,
)
