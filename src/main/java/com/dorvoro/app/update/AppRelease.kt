package com.dorvoro.app.update

import kotlinx.serialization.Serializable

/** Release metadata for an app update. */
@Serializable
data class AppRelease(
    val versionCode: Long,
    val versionName: String,
    val changelog: String = "",
    val sha256: String,
    val size: Long,
    val downloadUrl: String,
)
