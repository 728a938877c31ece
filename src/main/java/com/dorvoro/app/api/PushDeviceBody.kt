/*
 * Serializable request body that pairs a push token with its platform, which defaults to
 * "android".
 */
package com.dorvoro.app.api

import kotlinx.serialization.Serializable

@Serializable
data class PushDeviceBody(
    val token: String,
    val platform: String = "android",
)
